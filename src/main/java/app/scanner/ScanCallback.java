/*
 * Abstract subclass of the Nordic scanner callback that requires implementations of the batch,
 * failure and single-result handlers.
 */
package app.scanner;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public abstract class ScanCallback extends no.nordicsemi.android.support.v18.scanner.ScanCallback {
   public abstract void onBatchScanResults(List results);

   public abstract void onScanFailed(int errorCode);

   public abstract void onScanResult(int callbackType, ScanResult result);
}
