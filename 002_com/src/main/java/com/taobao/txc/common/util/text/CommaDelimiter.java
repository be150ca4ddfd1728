package com.taobao.txc.common.util.text;

/**
 * Appends comma delimiters between items. Example :
 * <p/>
 * <pre>
 * StringBuilder builder = ...
 * CommaDelimiter delimiter = new CommaDelimiter(builder);
 * for (...) {
 *   delimiter.appendDelimiter();
 *   builder.append(...);
 * }
 * </pre>
 * 
 */
public class CommaDelimiter {
    private StringBuilder builder;
    private boolean       first = true;

    /**
     * The builder is shared, not copied; appends go straight into the caller's builder.
     */
    public CommaDelimiter(StringBuilder builder){
        this.builder = builder;
    }

    /**
     * Appends ", " to the end of its referenced {@code StringBuilder}, except on the
     * first call after construction or {@link #reset()}.
     */
    public void appendDelimiter() {
        if (first) {
            first = false;
        } else {
            builder.append(", ");
        }
    }

    /**
     * Resets the state of this {@code CommaDelimiter} so that it appears to be newly constructed.
     * A call to {@link #appendDelimiter()} after {@code reset()} will not append a comma.
     */
    public void reset() {
        first = true;
    }
}
