/*
 * Turns one request key and value into a column, comparison operator and comparison value for a
 * soup query. A key ending in "<" or ">" takes the value argument and becomes "<=" or ">=". A key
 * with text after "<" or ">" takes its value from that text instead. A key containing "!" becomes
 * "<>", and any other key becomes "=".
 */
package com.telvara.neutrino.server.components.soup;

public class QueryTerm
{
    /**
     * Column name taken from the key up to the operator character, or the whole key for equality.
     */
    public String column;
    /**
     * One of "<", "<=", ">", ">=", "<>" or "=", set from these string literals.
     */
    public String operation;
    public String value;
    
    public QueryTerm(String inKey, String inValue)
    {
        // The operator character must not come first (index > 0), so a key such as "<5" falls
        // through to the later checks.
        int index = inKey.indexOf("<");
        
        if (index > 0)
        {
            column = inKey.substring(0, index);
            
            // Example: key "age<" with value "30" gives column "age", operator "<=" and value
            // "30".
            if (index == (inKey.length() - 1)) // sees <= instead of <
            {
                operation = "<=";
                value = inValue;
            }
            else
            {
                operation = "<";
                // Example: key "age<30" gives "<" and "30"; inValue is not used.
                value = inKey.substring(index + 1);
            }
        }
        else
        {
            index = inKey.indexOf(">");
            
            if (index > 0)
            {
                column = inKey.substring(0, index);
                
                if (index == (inKey.length() - 1)) // sees >= instead of >
                {
                    operation = ">=";
                    value = inValue;
                }
                else
                {
                    operation = ">";
                    value = inKey.substring(index + 1);
                }
            }
            else
            {
                index = inKey.indexOf("!");
                
                if (index > 0)
                {
                    // Anything after the "!" is dropped: "name!x" with value "Bob" gives column
                    // "name" and compares with "Bob".
                    column = inKey.substring(0, index);
                    operation = "<>";
                    value = inValue;
                }
                else
                {
                    column = inKey;
                    operation = "=";
                    value = inValue;
                }
            }
        }
    }
}
