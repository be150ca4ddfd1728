/*
 * Pairs one SQL statement with its per-placeholder parameter lists, in order.
 */
package com.taobao.txc.common.util.text;

import java.util.ArrayList;

public class ParsedStatement
{

    public String              sql;
    public ArrayList<Object>[] paramLists;

}
