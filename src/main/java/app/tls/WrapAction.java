package app.tls;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Encrypts the given plaintext buffers into the captured output buffer.
 */
public final class WrapAction extends Lambda<SSLEngineResult> implements Function1<ByteBuffer[], SSLEngineResult> {
    public final SSLEngine $engine;
    public final ByteBuffer $output;

    public WrapAction(SSLEngine engine, ByteBuffer output) {
        super(1);
        this.$engine = engine;
        this.$output = output;
    }

    @Override
    public SSLEngineResult invoke(ByteBuffer[] unencrypted) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(unencrypted, "unencrypted");
            return this.$engine.wrap(unencrypted, this.$output);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
