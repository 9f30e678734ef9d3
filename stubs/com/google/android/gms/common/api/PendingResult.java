// Stand-in for Google Play services' PendingResult: a result that reaches its callback later, on
// the main looper (the stand-in APIs that return one make the subclass).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
