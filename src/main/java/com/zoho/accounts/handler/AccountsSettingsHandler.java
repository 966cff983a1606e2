/*
 * Column validators that read a HandlerInfo's column value, check it and return it. Values that
 * IAMUtil.isValid rejects are returned unchecked, and failures raise ResourceException Z105. In
 * the helpers, an IllegalArgumentException is logged with its stack trace at FINE when FINE is
 * enabled, and otherwise as a one-line WARNING. Any other exception is logged at WARNING.
 */
package com.zoho.accounts.handler;

import com.adventnet.iam.IAMUtil;
import com.zoho.accounts.Accounts;
import com.zoho.resource.ResourceException;
import com.zoho.resource.internal.HandlerInfo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AccountsSettingsHandler {
    private static final Logger LOGGER = Logger.getLogger(AccountsSettingsHandler.class.getName());
    
	/**
	 * Date patterns may use only y, M, d, E, whitespace, '-', '_' and '/'. So "dd/MM/yyyy" passes,
	 * but "dd.MM.yyyy" and a quoted literal such as 'T' fail.
	 */
	private static final Pattern DATE_FORMAT_ALLOWED_CHARS = Pattern.compile("^[yMdE\\s\\-\\_\\/]+$");
	/**
	 * Time patterns may use only a, H, h, m, s, Z, z, whitespace, ':' and '-'. So "hh:mm a"
	 * passes, while "HH:mm:ss.SSS" fails on '.' and 'S'.
	 */
	private static final Pattern TIME_FORMAT_ALLOWED_CHARS = Pattern.compile("^[aHhmsZz\\s\\:\\-]+$");
    
    public static Object validateDateFormat(HandlerInfo handlerInfo) throws Exception{
        String dateFormat = (String) handlerInfo.getColumnValue();
        if(IAMUtil.isValid(dateFormat) && !isValidDateFormat(dateFormat))	{
            throw new ResourceException(ResourceException.ResourceErrorCode.Z105);
        }
        return dateFormat;
    }

    /**
     * Works like validateDateFormat, but applies the time-pattern rules.
     */
    public static Object validateTimeFormat(HandlerInfo handlerInfo) throws Exception{
        String dateFormat = (String) handlerInfo.getColumnValue();
        if(IAMUtil.isValid(dateFormat) && !isValidTimeFormat(dateFormat))	{
            throw new ResourceException(ResourceException.ResourceErrorCode.Z105);
        }
        return dateFormat;
    }

    public static Object validateCurrencyCode(HandlerInfo handlerInfo) throws Exception{
        String currencyCode = (String) handlerInfo.getColumnValue();
        if(IAMUtil.isValid(currencyCode)) {
			// The upper-cased code is what gets checked and returned, so "usd" is stored as "USD".
			currencyCode = currencyCode.toUpperCase();
			boolean isValid = false;
			try {
				// Currency.getInstance throws IllegalArgumentException for a code it does not
				// know, so isValid stays false and the method throws below.
				isValid = Currency.getInstance(currencyCode) != null;
			} catch(Exception e) {
				if(e instanceof java.lang.IllegalArgumentException) {
					if(LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE,null,e);
					} else {
						LOGGER.log(Level.WARNING,"Invalid Currency Code : {0}, Error : {1}",new Object[]{currencyCode,e.getMessage()});
					}
				} else {
					LOGGER.log(Level.WARNING,null,e);
				}
			}
			if(!isValid) {
				LOGGER.log(Level.WARNING,"Invalid Currency Code : {0}",currencyCode);
				// The error names the currency-code column so the caller can see which field
				// failed.
				throw new ResourceException(ResourceException.ResourceErrorCode.Z105).addErrorColumn(Accounts.RESOURCE.APPACCOUNTFINANCIALSETTINGS.CURRENCY_CODE.column());
			}
		} 
        return currencyCode;
    }

    public static Object validateCurrencyFormat(HandlerInfo handlerInfo) throws Exception{
        String currencyFormat = (String) handlerInfo.getColumnValue();
        if(IAMUtil.isValid(currencyFormat)) {
			// A pattern passes under either convention: "#,##0.00" passes with ',' grouping and
			// '.' decimal, and "#.##0,00" passes with them swapped.
			boolean isValid = isValidCurrencyFormat(currencyFormat, ',', '.') || isValidCurrencyFormat(currencyFormat, '.', ',');
			if(!isValid) {
				throw new ResourceException(ResourceException.ResourceErrorCode.Z105).addErrorColumn(Accounts.RESOURCE.APPACCOUNTFINANCIALSETTINGS.CURRENCY_FORMAT.column());
			}
		} 
        return currencyFormat;
    }

    public static boolean isValidCurrencyFormat(String currencyFormat, char groupingSeparator, char decimalSeparator) {
        try {
			if(!IAMUtil.isValid(currencyFormat)) {
				return false;
			}
			DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols();
			formatSymbols.setGroupingSeparator(groupingSeparator);
			formatSymbols.setDecimalSeparator(decimalSeparator);
			DecimalFormat df = new DecimalFormat();
			df.setDecimalFormatSymbols(formatSymbols);
			// The localized pattern is read using the chosen separators, and a malformed pattern
			// throws IllegalArgumentException. Reaching the return line therefore means the
			// pattern parsed.
			df.applyLocalizedPattern(currencyFormat);
			return df.toPattern() != null;
		} catch(Exception e) {
			if(e instanceof IllegalArgumentException) {
				if(LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE,null,e);
				} else {
					LOGGER.log(Level.WARNING,"Invalid Currency Format : {0}",currencyFormat);
				}
			} else {
				LOGGER.log(Level.WARNING,null,e);
			}
		}
		return false;
    }

    public static boolean isValidDateFormat(String format) {
        try {
            // The constructor throws IllegalArgumentException on a letter SimpleDateFormat does
            // not know. The regex then narrows the accepted letters further, and both checks must
            // pass.
            SimpleDateFormat df = new SimpleDateFormat(format);
            return df != null && DATE_FORMAT_ALLOWED_CHARS.matcher(format).matches();
        }
        catch(Exception e) {
            if(e instanceof IllegalArgumentException) {
                if(LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,null,e);
                }
                else {
                    LOGGER.log(Level.WARNING,"Invalid Date Format : {0}",format);
                }
            }
            else {
                LOGGER.log(Level.WARNING,null,e);
            }
            return false;
        }
    }

    public static boolean isValidTimeFormat(String format) {
        try {
            // Same two-step check as isValidDateFormat, using TIME_FORMAT_ALLOWED_CHARS instead.
            SimpleDateFormat df = new SimpleDateFormat(format);
            return df != null && TIME_FORMAT_ALLOWED_CHARS.matcher(format).matches();
        }
        catch(Exception e) {
            if(e instanceof IllegalArgumentException) {
                if(LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE,null,e);
                }
                else {
                    LOGGER.log(Level.WARNING,"Invalid Time Format : {0}",format);
                }
            }
            else {
                LOGGER.log(Level.WARNING,null,e);
            }
            return false;
        }
    }

}
