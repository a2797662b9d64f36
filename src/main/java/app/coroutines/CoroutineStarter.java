/*
 * Starts coroutines through their dispatcher: each continuation is intercepted and then resumed
 * with Unit in cancellable mode. If creating, intercepting or dispatching throws, the failure is
 * first delivered to the completion and then rethrown to the caller.
 */
package app.coroutines;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStarter {
   private static final void resumeWithException(final Continuation completion, final Throwable t) {
      completion.resumeWith(ResultKt.createFailure(t));
      // Rethrowing after the resume means both the completion and the caller see the same
      // throwable.
      throw sneakyThrow(t);
   }

   public static final void startCoroutine(final Continuation continuation, final Continuation completion) {
      try {
         Continuation intercepted = IntrinsicsKt.intercepted(continuation);
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static final void startCoroutineCancellable(
      final Function2 block, final Object receiver, final Continuation completion, final Function1 onCancellation
   ) {
      try {
         // createCoroutineUnintercepted builds the coroutine without running it, intercepted wraps
         // it for its dispatcher, and the resume call below starts it.
         Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
         DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   public static void startCoroutineCancellable$default(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
      // Only the 4 bit matters here: with mask 4 or 5, onCancellation becomes null, and with mask
      // 0 or 1 the passed handler is kept.
      if ((mask & 4) != 0) {
         onCancellation = null;
      }

      startCoroutineCancellable(block, receiver, completion, onCancellation);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
