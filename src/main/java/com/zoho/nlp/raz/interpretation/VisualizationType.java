package com.zoho.nlp.raz.interpretation;

/**
 * Visualizations chosen for an interpreted query. CHART__ constants are chart kinds, while the
 * rest are table or widget views.
 */
public enum VisualizationType {
    // Table Summary used to present query details as individual cell in tablular format.	
    SUMMARY,
    // Table Pivot used to present query in Rows and Columns areas.
    PIVOT,
    // Widget representing single numeric values
    WIDGET,
    // Chart Pie when the query categorises by using single dimension.	
    CHART__PIE,
    // Chart Ring when the query categorises by using two dimensions the outer ring shows the
    // dimension 2 values
    // and the inner ring shows the dimension 1 values.	
    CHART__RING,
    // Chart Line when the query time based visualization.	
    CHART__LINE,
    // Chart Line (Point) when the query time based visualization.
    CHART__LINE_WITH_POINTS,
    // Chart Line (Smooth) when the query time based visualization.
    CHART__SMOOTH_LINE,
    // Chart Line (Smooth + Point) when the query time based visualization.			
    CHART__SMOOTH_LINE_WITH_POINTS,
    // Chart Line (Step) when the query time based visualization.	
    CHART__STEP,
    // Chart Bar when the query uses single dimension and more measures.	
    CHART__BAR,
    // Chart Bar (Stacked)  when the query uses two dimensions the X axis shows the dimension 1
    // values
    // and the bar segments split out dimension 2 values.	
    CHART__STACKED_BAR,
    /**
     * Chart Combo, which pairs bars with a line on a shared axis.
     */
    CHART__COMBO,
    // Chart Bar + Line Stacked Combined when the query uses two dimensions the X axis shows the
    // dimension 1 values
    // and the bars segments split out dimension 2 values and line shows sum of all the sub
    // sum of selected all
    // measures of the dimension 2 values.				
    CHART__COMBO_STACKED_BAR,
    /**
     * Chart Combo with bars and a smooth line.
     */
    CHART__COMBO_BAR_WITH_SMOOTH_LINE,
    /**
     * Chart Combo with stacked bars and a smooth line.
     */
    CHART__COMBO_STACKED_BAR_WITH_SMOOTH_LINE,
    // Chart Scatter
    CHART__SCATTER,
    // Chart Bubble	
    CHART__BUBBLE,
    // Chart Packed Bubble
    CHART__PACKED_BUBBLE,
    /**
     * Chart Area
     */
    CHART__AREA,
    // Chart Area(Point)	
    CHART__AREA_WITH_POINTS,
    // Chart Area (Smooth)	
    CHART__SMOOTH_AREA,
    // Chart Area (Smooth + Point) 
    CHART__SMOOTH_AREA_WITH_POINTS,
    // Chart Area (Stacked)	
    CHART__STACKED_AREA,
    // Chart Area (Stacked + Point)
    CHART__STACKED_AREA_WITH_POINTS,
    // Chart Area (Stacked + Smooth)	
    CHART__STACKED_SMOOTH_AREA,
    // Chart Area (Stacked + Smooth + Point)	
    CHART__STACKED_SMOOTH_AREA_WITH_POINTS,
    // Chart Map (Scatter)	
    CHART__MAP_SCATTER,
    // Chart Map (Bubble)	
    CHART__MAP_BUBBLE,
    // Chart Map (Filled)				
    CHART__MAP_FILLED,
    /**
     * Chart Funnel
     */
    CHART__FUNNEL,
    /**
     * Chart Web, the filled counterpart of CHART__WEB_WITHOUT_FILL.
     */
    CHART__WEB,
    // Chart Radar
    CHART__WEB_WITHOUT_FILL,
    // Chart Table	
    CHART__TABLE,
    // Chart Butterfly Bar				
    CHART__BUTTERFLY,
    /**
     * Used when no visualization type above applies.
     */
    UNKNOWN
}
