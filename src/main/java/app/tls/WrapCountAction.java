package app.tls;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;

import app.buffers.BufferList;
import app.buffers.ByteCounter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Wraps plaintext from the buffer list into the given output buffer and records how much output
 * was written.
 */
public final class WrapCountAction extends Lambda<SSLEngineResult> implements Function1<ByteBuffer, SSLEngineResult> {
    public final BufferList $engineWrapper;
    public final ByteCounter $counter;
    public final SSLEngine $engine;

    public WrapCountAction(BufferList engineWrapper, ByteCounter counter, SSLEngine engine) {
        super(1);
        this.$engineWrapper = engineWrapper;
        this.$counter = counter;
        this.$engine = engine;
    }

    @Override
    public SSLEngineResult invoke(ByteBuffer buffer) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buffer, "it");
        // Measured before wrapping: the output buffer's remaining space shrinks as ciphertext is
        // written, so before minus after is the bytes written, e.g. 4096 - 3000 = 1096.
        int remaining = buffer.remaining();
        SSLEngineResult result = this.$engineWrapper.useBuffers(new WrapAction(this.$engine, buffer));
        this.$counter.add(remaining - buffer.remaining());
        return result;
    }
}
