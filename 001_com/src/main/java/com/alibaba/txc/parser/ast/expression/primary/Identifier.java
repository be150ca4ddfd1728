package com.alibaba.txc.parser.ast.expression.primary;

import com.alibaba.txc.parser.ast.expression.Expression;
import com.alibaba.txc.parser.visitor.SQLASTVisitor;

/**
 * A name, possibly qualified: db.tb.col is the identifier col whose parent is tb, whose parent is
 * db. The text keeps the quoting it was written with (`order`); {@link #getIdTextUpUnescape()}
 * gives it upper-cased without the back quotes (ORDER). The wildcard of a select list is the
 * identifier "*".
 */
public class Identifier implements Expression {

    /**
     * This field is not final: setParent lets a caller qualify a name after it is built.
     */
    private Identifier parent;

    private final String idText;

    private final String idTextUpUnescape;

    public Identifier(Identifier parent, String idText) {
        this.parent = parent;
        this.idText = idText;
        // This is computed once here; isSequenceNextval compares against it, so `nextval` and
        // NEXTVAL both match.
        this.idTextUpUnescape = unescape(idText).toUpperCase();
    }

    /**
     * `a``b` gives a`b; text without back quotes is returned as it is.
     */
    private static String unescape(String text) {
        // The length check keeps a lone back quote from being taken as both the opening and the
        // closing quote.
        if (text.length() >= 2 && text.charAt(0) == '`' && text.charAt(text.length() - 1) == '`') {
            return text.substring(1, text.length() - 1).replace("``", "`");
        }
        return text;
    }

    public Identifier getParent() {
        return parent;
    }

    public void setParent(Identifier parent) {
        this.parent = parent;
    }

    public String getIdText() {
        return idText;
    }

    public String getIdTextUpUnescape() {
        return idTextUpUnescape;
    }

    /**
     * Whether this is a sequence's next value, written seq.NEXTVAL: the database gives the key, so
     * the inserted value is not known from the statement.
     */
    public boolean isSequenceNextval() {
        // A bare NEXTVAL with no parent is an ordinary column name, not a sequence call.
        return parent != null && "NEXTVAL".equals(idTextUpUnescape);
    }

    @Override
    public void accept(SQLASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The parents are printed recursively, each part with its original quoting, e.g. db.`t`.c.
        return parent == null ? idText : parent + "." + idText;
    }
}
