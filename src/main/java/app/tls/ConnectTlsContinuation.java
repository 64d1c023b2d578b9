package app.tls;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

import shared.util.extensions.TlsExtensions;

@DebugMetadata(c = "com.koushikdutta.scratch.tls.ExtensionsKt", f = "extensions.kt", l = {21, 24}, m = "connectTls")
public final class ConnectTlsContinuation extends ContinuationImpl {
    public Object L$0;
    public int label;
    public Object result;

    public ConnectTlsContinuation(Continuation<? super ConnectTlsContinuation> completion) {
        super((Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit tells connectTls it is being resumed rather than called fresh, so
        // it reads result instead of starting over.
        this.label |= Integer.MIN_VALUE;
        return TlsExtensions.connectTls(null, null, this);
    }
}
