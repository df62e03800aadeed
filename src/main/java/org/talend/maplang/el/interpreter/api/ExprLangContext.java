package org.talend.maplang.el.interpreter.api;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.hpath.HPathStore;

/**
 * The setup shared by the parser and the interpreter of expressions: the functions (keyed by
 * their lower-cased name), the variable store, the value factory, the Java call switches and a
 * cache for functions.
 * <p>
 * A new context has no store and no value factory (both null), and does not allow Java calls.
 * </p>
 */
public class ExprLangContext {

    /**
     * Not final, because setFunctions replaces the map. Whoever adds a function must use its
     * lower-cased name as the key.
     */
    private Map<String, ExprLangFunction> functions = new HashMap<>();

    /**
     * Null until set. ExprEvalVisitorImpl creates a DselHPathStore at first use and stores it
     * here.
     */
    private HPathStore store;

    private ExprValueFactory exprValueFactory;

    /**
     * False by default, so javaCall expressions fail until this is set to true.
     */
    private boolean javaCallAllowed;

    private ClassLoader extensionsClassLoader;

    /**
     * When null, ExprEvalVisitorImpl falls back to its own class loader.
     */
    private ClassLoader javaClassLoader;

    /**
     * Final and created with the context, so cached data lives exactly as long as the context.
     */
    private final Map<String, Object> cache = new HashMap<>();

    public ExprLangContext() {
    }

    /**
     * The functions, keyed by their lower-cased name. The map is shared, not copied.
     */
    public Map<String, ExprLangFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(Map<String, ExprLangFunction> functions) {
        // Kept as given. CustomOperatorsImpl reads it at each call, so later changes to this map
        // are seen.
        this.functions = functions;
    }

    public HPathStore getStore() {
        return store;
    }

    public void setStore(HPathStore store) {
        // Setting null makes the visitor create a fresh store at its next access.
        this.store = store;
    }

    /**
     * Null unless one was set.
     */
    public ExprValueFactory getExprValueFactory() {
        return exprValueFactory;
    }

    public void setExprValueFactory(ExprValueFactory exprValueFactory) {
        this.exprValueFactory = exprValueFactory;
    }

    public boolean isJavaCallAllowed() {
        return javaCallAllowed;
    }

    public void setJavaCallAllowed(boolean javaCallAllowed) {
        this.javaCallAllowed = javaCallAllowed;
    }

    /**
     * The class loader used to find extension functions; null means the loader of the interpreter.
     */
    public ClassLoader getExtensionsClassLoader() {
        return extensionsClassLoader;
    }

    public void setExtensionsClassLoader(ClassLoader extensionsClassLoader) {
        this.extensionsClassLoader = extensionsClassLoader;
    }

    /**
     * The class loader of the classes named in Java calls; null means the loader of the
     * interpreter.
     */
    public ClassLoader getJavaClassLoader() {
        return javaClassLoader;
    }

    public void setJavaClassLoader(ClassLoader javaClassLoader) {
        this.javaClassLoader = javaClassLoader;
    }

    /**
     * A map where functions keep data between calls; it belongs to this context only.
     */
    public Map<String, Object> getCache() {
        return cache;
    }

}
