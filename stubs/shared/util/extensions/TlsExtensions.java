// Stand-in for the async socket library, which is not served: connecting TLS and its handshake,
// written as compiled suspending functions are, resumed through app/tls ConnectTlsContinuation and
// TlsHandshakeContinuation.
package shared.util.extensions;

import java.io.EOFException;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import app.tls.ConnectTlsContinuation;
import app.tls.SslEngineFactory;
import app.tls.TlsHandshakeContinuation;
import async.event.core.Async;
import async.event.core.AsyncSocket;
import async.event.core.loop.EventLoop;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class TlsExtensions {
    /**
     * Connects to the address and runs the client's handshake with an engine of the context;
     * returns the TlsSocket.
     */
    public static Object connectTls(Object address, Object context, Continuation<?> completion) {
        ConnectTlsContinuation continuation;
        if (completion instanceof ConnectTlsContinuation && (((ConnectTlsContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (ConnectTlsContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new ConnectTlsContinuation((Continuation) completion);
        }
        Object result = continuation.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        switch (continuation.label) {
            case 0: {
                ResultKt.throwOnFailure(result);
                InetSocketAddress to = (InetSocketAddress) address;
                SSLEngine engine = new SslEngineFactory((SSLContext) context).invoke();
                engine.setUseClientMode(true);
                continuation.L$0 = engine;
                continuation.label = 1;
                result = Async.INSTANCE.connect(EventLoop.Companion.getDefault(), to.getHostString(), to.getPort(), continuation);
                if (result == suspended)
                    return suspended;
            }
            case 1: {
                ResultKt.throwOnFailure(result);
                TlsSocket socket = new TlsSocket((AsyncSocket) result, (SSLEngine) continuation.L$0);
                continuation.L$0 = socket;
                continuation.label = 2;
                result = tlsHandshake(socket, null, continuation);
                if (result == suspended)
                    return suspended;
            }
            case 2:
                ResultKt.throwOnFailure(result);
                return continuation.L$0;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }

    /**
     * Runs a TlsSocket's handshake to its end, reading from the peer whenever the engine needs more.
     */
    public static Object tlsHandshake(Object tlsSocket, Object unused, Continuation<?> completion) {
        TlsHandshakeContinuation continuation;
        if (completion instanceof TlsHandshakeContinuation && (((TlsHandshakeContinuation) completion).label & Integer.MIN_VALUE) != 0) {
            continuation = (TlsHandshakeContinuation) completion;
            continuation.label -= Integer.MIN_VALUE;
        } else {
            continuation = new TlsHandshakeContinuation((Continuation) completion);
        }
        Object result = continuation.result;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        TlsSocket socket;
        switch (continuation.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                socket = (TlsSocket) tlsSocket;
                try {
                    socket.getEngine().beginHandshake();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                socket = (TlsSocket) continuation.L$0;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        while (true) {
            if (result instanceof Integer && (Integer) result < 0)
                throw new IllegalStateException(new EOFException("connection ended during the handshake"));
            if (socket.step())
                return Unit.INSTANCE;
            continuation.L$0 = socket;
            continuation.label = 1;
            result = socket.getSocket().read(socket.getNetIn(), continuation);
            if (result == suspended)
                return suspended;
        }
    }
}
