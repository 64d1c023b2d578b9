// Stand-in for the async socket library, which is not served: a block that starts at once on the
// calling thread, goes on wherever it is resumed, and can be awaited.
package async.event.core

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

@OptIn(DelicateCoroutinesApi::class)
class Promise<T>(block: suspend () -> T) {
    private val deferred = GlobalScope.async(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { block() }

    suspend fun await() = deferred.await()
}
