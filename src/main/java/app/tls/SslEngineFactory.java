package app.tls;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies a fresh SSLEngine from the captured context on each invoke, so every caller gets its
 * own engine.
 */
public final class SslEngineFactory extends Lambda<SSLEngine> implements Function0<SSLEngine> {
    public final SSLContext $context;

    public SslEngineFactory(SSLContext context) {
        super(0);
        this.$context = context;
    }

    @Override
    public SSLEngine invoke() {
        SSLEngine createSSLEngine = this.$context.createSSLEngine();
        // Fails fast if the context returned null, rather than handing a null engine on.
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(createSSLEngine, "context.createSSLEngine()");
        return createSSLEngine;
    }
}
