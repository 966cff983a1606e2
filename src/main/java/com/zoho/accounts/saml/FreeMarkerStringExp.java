/*
 * Supplies the string functions that SAML NameID expressions call as FreeMarker methods: append,
 * join, substring, upper- and lower-casing, and literal replace. Each nested class first checks
 * its argument count and throws TemplateModelException on a mismatch. It then converts every
 * argument to text through getStringValue, which also rejects null. SAMLUtil registers one
 * instance of each class under the template variable String.
 */
package com.zoho.accounts.saml;

import com.adventnet.iam.IAMUtil;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.StringJoiner;

public class FreeMarkerStringExp {
    /**
     * Concatenates exactly two arguments as text, so append("ab", "cd") gives "abcd".
     */
    public static class StringAppend implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() != 2) {
                throw new TemplateModelException("append expected 2 but found " + args.size() + " arguments");
            }
            
            return getStringValue(args.get(0)) + getStringValue(args.get(1));
        }        
    }
    public static class StringJoin implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() < 2) {
                throw new TemplateModelException("join expected (2 or more arguments) but found " + args.size() + " arguments");
            }

            // The first argument is removed from args and used as the separator, so the loop below
            // only sees the values. For example, join("-", "a", "b", "c") gives "a-b-c", and a
            // separator with a single value returns that value unchanged.
            StringJoiner joiner = new StringJoiner(getStringValue(args.remove(0)));

            for (Object string : args) {
                joiner.add(getStringValue(string));
            }
            
            return joiner.toString();
        }
    }
    public static class SubString implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() != 3) {
                throw new TemplateModelException("substring expected 3 but found " + args.size() + " arguments");
            }
            try {
                // The start and end indexes arrive as template values and pass through
                // IAMUtil.getInt. String.substring then treats start as inclusive and end as
                // exclusive, so "abcdef" with 1 and 3 gives "bc". An out-of-range index is
                // rethrown below as a TemplateModelException carrying the JDK message.
                return getStringValue(args.get(0)).substring(IAMUtil.getInt(getStringValue(args.get(1))) , IAMUtil.getInt(getStringValue(args.get(2))));
            }catch (StringIndexOutOfBoundsException e) {
                throw new TemplateModelException(e.getLocalizedMessage());
            }
        }
    }
    public static class StringUpperCase implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() != 1) {
                throw new TemplateModelException("uppercase expected 1 but found " + args.size() + " arguments");
            }
            return getStringValue(args.get(0)).toUpperCase();
        }
    }
    public static class StringLowerCase implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() != 1) {
                throw new TemplateModelException("lowercase expected 1 but found " + args.size() + " arguments");
            }
            return getStringValue(args.get(0)).toLowerCase();
        }
    }
    public static class StringReplace implements TemplateMethodModelEx {
        @Override
        public Object exec(List args) throws TemplateModelException {
            if (args.size() != 3) {
                throw new TemplateModelException("replace expected 3 but found " + args.size() + " arguments");
            }
            // String.replace swaps every literal occurrence and gives no regular-expression
            // meaning to the pattern, so replacing "." by "_" in "a.b.c" gives "a_b_c".
            return getStringValue(args.get(0)).replace(getStringValue(args.get(1)), getStringValue(args.get(2)));
        }
    }
    
    /**
     * Converts any template argument to text with toString. A null argument becomes a
     * TemplateModelException with a readable message instead of a NullPointerException.
     */
    public static String getStringValue(Object object) throws TemplateModelException{
        if(object == null){
            throw new TemplateModelException("The expression has evaluated to null or refers to something that doesn't exist.");
        }
        return object.toString();
    }
}
