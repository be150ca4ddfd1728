/*
 * Writes ", " between items in a shared StringBuilder: call appendSeparator before each item, so
 * the first item gets none; reset starts a new list.
 */
package com.taobao.txc.common.util.text;

public class SeparatorAppender
{
    private StringBuilder builder;
    private boolean       first = true;
    
    public SeparatorAppender(StringBuilder builder)
    {
        this.builder = builder;
    }
    
    public void appendSeparator()
    {
        if (first)
        {
            first = false;
        }
        else
        {
            builder.append(", ");
        }
    }
    
    public void reset()
    {
        this.first = true;
    }
}
