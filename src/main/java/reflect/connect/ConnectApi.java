/*
 * Resolves the Play services client, pending-result and builder classes by reflection and keeps
 * them in static fields shared with the other wrappers. A ConnectApi instance only holds one built
 * native client; LocationWrapper creates it through ClientBuilder and then calls connect and
 * disconnect through the stored methods. setResultCallback lets a SuspendListener receive the
 * status code of a pending result by registering a proxy whose CallbackHandler forwards onResult.
 * load must run after CallbacksWrapper has found its callback classes, since the builder lookups
 * use them as parameter types.
 */
package reflect.connect;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ConnectApi {
    public static Class<?> apiClass = null;
    public static Class<?> callbackClass = null;
    public static Class<?> resultClass = null;
    public static Class<?> statusClass = null;
    public static Method connectMethod = null;
    public static Method disconnectMethod = null;
    public static Method setResultCallbackMethod = null;
    public static Method onResultMethod = null;
    public static Method hashCodeMethod = null;
    public static Method equalsMethod = null;

    public Object client = null;

    public ConnectApi(Object connectApi) {
        client = connectApi;
    }

    public static void load() {
        // apiClass is the first field set, so once one attempt gets that far, later calls return
        // here even if a lookup further down threw and left other fields null.
        if (apiClass != null) return;

        try {
            apiClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            connectMethod = apiClass.getMethod("connect");
            disconnectMethod = apiClass.getMethod("disconnect");

            resultClass = Class.forName("com.google.android.gms.common.api.PendingResult");
            callbackClass = Class.forName("com.google.android.gms.common.api.ResultCallback");
            statusClass = Class.forName("com.google.android.gms.common.api.Status");
            // These results are discarded; a missing method throws and ends load, leaving every
            // field after it null.
            resultClass.getMethod("await");
            setResultCallbackMethod = resultClass.getMethod("setResultCallback", callbackClass);
            statusClass.getMethod("getStatusCode");
            statusClass.getMethod("isSuccess");
            callbackClass.getMethods();
            Class<?> resultListenerClass = Class.forName("com.google.android.gms.common.api.Result");
            onResultMethod = callbackClass.getMethod("onResult", resultListenerClass);

            // Stored so CallbackHandler can recognise the Object methods called on its proxy by
            // Method.equals.
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            ClientBuilder.builderClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
            ClientBuilder.builderConstructor = ClientBuilder.builderClass.getConstructor(Context.class);
            ClientBuilder.apiInterface = Class.forName("com.google.android.gms.common.api.Api");
            ClientBuilder.addApiMethod = ClientBuilder.builderClass.getMethod("addApi", ClientBuilder.apiInterface);
            ClientBuilder.addConnectionCallbacksMethod = ClientBuilder.builderClass.getMethod("addConnectionCallbacks",
                    CallbacksWrapper.connectionCallbacksClass);
            ClientBuilder.addConnectionFailedListenerMethod = ClientBuilder.builderClass.getMethod(
                    "addOnConnectionFailedListener", CallbacksWrapper.connectionFailedListenerClass);
            ClientBuilder.buildMethod = ClientBuilder.builderClass.getMethod("build");
        } catch (Throwable ignored) {}
    }

    /**
     * If the stored method is missing or result is not a pending result, the exception is
     * swallowed and no callback is registered.
     */
    public static void setResultCallback(Object result, SuspendListener callback) {
        try {
            setResultCallbackMethod.invoke(result,
                    Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[] {callbackClass},
                            new CallbackHandler(callback)));
        } catch (Throwable ignored) {}
    }

    // Forwards calls on the native result callback proxy to the listener
    public static class CallbackHandler implements InvocationHandler {
        public SuspendListener callback = null;

        public CallbackHandler(SuspendListener listener) {
            callback = listener;
        }

        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if (method.equals(onResultMethod)) {
                    // The result is read through Status.getStatusCode, so a result of any other
                    // type throws and is dropped; the code then reaches the listener under the
                    // name onConnectionSuspended.
                    callback.onConnectionSuspended((int)statusClass.getMethod("getStatusCode").invoke(args[0]));
                } else if (method.equals(hashCodeMethod)) {
                    // Hashing follows the wrapped listener to match the equals branch, so two
                    // proxies around equal listeners hash and compare alike.
                    return callback.hashCode();
                } else if (method.equals(equalsMethod)) {
                    try {
                        // A null argument, a non-proxy argument, or a proxy with another handler
                        // type throws here and yields false.
                        CallbackHandler handler = (CallbackHandler)Proxy.getInvocationHandler(args[0]);
                        return callback.equals(handler.callback);
                    } catch (Exception ignored) {
                        return false;
                    }
                } else return method.invoke(callback, args);
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /**
     * In this code it also receives the status code of a finished pending result through
     * CallbackHandler.
     */
    public interface SuspendListener {
        void onConnectionSuspended(int reason);
    }

    /**
     * Holds the builder members resolved by ConnectApi.load, plus one native builder per instance.
     */
    public static class ClientBuilder {
        public static Class<?> builderClass = null;
        public static Class<?> apiInterface = null;
        public static Constructor<?> builderConstructor = null;
        public static Method addApiMethod = null;
        public static Method addConnectionCallbacksMethod = null;
        public static Method addConnectionFailedListenerMethod = null;
        public static Method buildMethod = null;

        public Object builder = null;

        /**
         * If the constructor was not resolved or throws, builder stays null and every later
         * reflective call on it fails.
         */
        public ClientBuilder(Context context) {
            try {
                builder = builderConstructor.newInstance(context);
            } catch (Throwable ignored) {}
        }
    }
}
