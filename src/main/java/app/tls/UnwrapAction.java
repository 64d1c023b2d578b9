package app.tls;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import app.buffers.ByteCounter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Decrypts from the captured buffer into the given destination buffers and adds the plaintext byte
 * count to the captured counter.
 */
public final class UnwrapAction extends Lambda<SSLEngineResult> implements Function1<ByteBuffer[], SSLEngineResult> {
    public final SSLEngine $engine;
    public final ByteBuffer $buffer;
    public final ByteCounter $bytesSink;

    public UnwrapAction(SSLEngine engine, ByteBuffer buffer, ByteCounter bytesSink) {
        super(1);
        this.$engine = engine;
        this.$buffer = buffer;
        this.$bytesSink = bytesSink;
    }

    @Override
    public SSLEngineResult invoke(ByteBuffer[] buffers) {
        try {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buffers, "it");
            SSLEngineResult unwrap = this.$engine.unwrap(this.$buffer, buffers);
            // Counts only bytes produced; consumed ciphertext is not recorded.
            this.$bytesSink.add(unwrap.bytesProduced());
            return unwrap;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
