package org.talend.maplang.hpath;

/**
 * A failure while reading or writing a path of an {@link HPathStore}.
 */
public class HPathStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HPathStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
