/*
 * Runs coroutine bodies directly on the calling thread, without dispatching them.
 * startCoroutineUnchecked calls a two-argument block with the receiver and a probed completion
 * inside the coroutine's thread context, then resumes that completion itself unless the block
 * suspended. invokeInScope runs a block against a ScopeCoroutine and folds its outcome into the
 * scope's completion state. It returns the unboxed value or the suspension marker, or rethrows the
 * failure cause.
 */
package app.coroutines;

import kotlin.ResultKt;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class CoroutineIntrinsics {
   public static final void startCoroutineUnchecked(final Function2 block, final Object receiver, final Continuation continuation) {
      Continuation completion = DebugProbesKt.probeCoroutineCreated(continuation);

      Object result;
      try {
         CoroutineContext context = continuation.getContext();
         Object oldValue = ThreadContextKt.updateThreadContext(context, null);

         try {
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, completion);
         } finally {
            // Restoring in finally puts the thread context back even when the block throws, before
            // the catch below resumes the completion.
            ThreadContextKt.restoreThreadContext(context, oldValue);
         }
      } catch (Throwable e) {
         // A throwing block reaches the completion as a failed Result; the return stops a second
         // resume further down.
         completion.resumeWith(ResultKt.createFailure(e));
         return;
      }

      // A block that suspended resumes the completion later by itself, so resuming here as well
      // would resume it twice.
      if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         completion.resumeWith(result);
      }

   }

   public static final Object invokeInScope(final ScopeCoroutine scope, final Object receiver, final Function2 block) {
      Object result;
      try {
         result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, scope);
      } catch (Throwable e) {
         // A thrown exception is wrapped as a completed-exceptionally state, so it goes through
         // makeCompletingOnce like a normal result.
         result = new CompletedExceptionally(e, false);
      }

      if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
         return IntrinsicsKt.getCOROUTINE_SUSPENDED();
      }

      Object newState = scope.makeCompletingOnce$kotlinx_coroutines_core(result);
      // The scope still waits for its children, so the caller suspends and the scope finishes once
      // they do.
      if (newState == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
         return IntrinsicsKt.getCOROUTINE_SUSPENDED();
      }

      if (newState instanceof CompletedExceptionally) {
         // sneakyThrow never returns, and its RuntimeException return type only lets this line be
         // a throw statement.
         throw sneakyThrow(((CompletedExceptionally) newState).cause);
      }

      return JobSupportKt.unboxState(newState);
   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
