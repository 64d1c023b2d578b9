package app.tls;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import shared.util.extensions.TlsExtensions;

@DebugMetadata(c = "com.koushikdutta.scratch.tls.ExtensionsKt", f = "extensions.kt", l = 10, m = "tlsHandshake")
public final class TlsHandshakeContinuation extends ContinuationImpl {
    public Object L$0;
    public int label;
    public Object result;

    public TlsHandshakeContinuation(Continuation<? super TlsHandshakeContinuation> completion) {
        super((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this as a resume, so tlsHandshake continues from label
        // instead of restarting.
        this.label |= Integer.MIN_VALUE;
        return TlsExtensions.tlsHandshake(null, null, this);
    }
}
