/*
 * Holds a single KPI reading and renders it as one flat JSON object through getData. The reading
 * is a label and a value, with an optional rise or fall trend, an optional secondary label and
 * extra properties. The setters return the same instance, so calls can be chained before getData
 * reads the collected state.
 */
package com.zoho.zohoone.dashboard;

import com.adventnet.iam.IAMUtil;

import org.json.JSONObject;

public class KPIWidget extends Widget
{
    private String label;
    private String value;
    /**
     * Boxed so that null can mean no trend was set; setTrend makes it non-null, and isTrendPresent
     * tests exactly that.
     */
    private Boolean isIncreaseTrend;
    private String secondaryLabel;
    private JSONObject properties;

    public KPIWidget(String label, String value)
    {
        super(null, false, null);
        this.label = label;
        this.value = value;
    }

    public KPIWidget setTrend(boolean isIncrease)
    {
        isIncreaseTrend = isIncrease;
        return this;
    }

    @Override
    public KPIWidget addProperty(String key, Object value)
    {
        if(properties == null)
        {
            properties = new JSONObject();
        }
        // putOpt stores nothing when the key or the value is null, so a null value leaves any
        // earlier entry for that key in place.
        properties.putOpt(key, value);
        return this;
    }

    @Override
    public JSONObject getProperties()
    {
        return properties;
    }

    public KPIWidget setSecondaryLabel(String secondaryLabel)
    {
        this.secondaryLabel = secondaryLabel;
        return this;
    }

    public String getSecondaryLabel()
    {
        return secondaryLabel;
    }

    public String getLabel()
    {
        return label;
    }

    public String getValue()
    {
        return value;
    }

    public boolean isTrendPresent()
    {
        return (isIncreaseTrend != null);
    }
    
    public boolean isIncreaseTrend()
    {
        // Null-safe unboxing: with no trend set this returns false rather than throwing.
        return (isIncreaseTrend != null && isIncreaseTrend);
    }

    @Override
    public WidgetType getWidgetType()
    {
        return WidgetType.KPI_WIDGET;
    }

    @Override
    public Object getData()
    {
        JSONObject json = new JSONObject();
        json.putOpt("label", this.label);
        json.putOpt("value", value);
        if(isTrendPresent())
        {
            // trend_type is a boolean, true for a rise and false for a fall; the key is left out
            // entirely when setTrend was never called.
            json.putOpt("trend_type", isIncreaseTrend());
        }

        String secLabel = getSecondaryLabel();
        if(IAMUtil.isValid(secLabel))
        {
            json.putOpt("secondary_label", secLabel);
        }

        JSONObject properties = getProperties();
        if(properties != null && properties.length() > 0)
        {
            // Properties are copied last, so one named like a built-in key wins:
            // addProperty("label", "X") makes the output label "X".
            for(String key : properties.keySet())
            {
                json.putOpt(key, properties.opt(key));
            }
        }
        return json;
    }
}
