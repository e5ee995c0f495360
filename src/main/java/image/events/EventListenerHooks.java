/*
 * Static hooks for each stage of a Coil image request: start, key creation, mapping, interception,
 * size resolution, fetch, decode, transform, transition, and a final success, error or cancel.
 * Each takes the EventListener and the ImageRequest plus any stage data. Every body is empty, so
 * calling a hook has no effect and never forwards anything to the listener.
 */
package image.events;

import android.graphics.Bitmap;

import coil.EventListener;
import coil.decode.DecodeResult;
import coil.decode.Decoder;
import coil.fetch.FetchResult;
import coil.fetch.Fetcher;
import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.Options;
import coil.request.SuccessResult;
import coil.size.Size;
import coil.transition.Transition;

public abstract class EventListenerHooks {
    public static void onTransitionEnd(EventListener eventListener, ImageRequest imageRequest, Transition transition) {
    }

    public static void onTransitionStart(EventListener eventListener, ImageRequest imageRequest, Transition transition) {
    }

    public static void onTransformEnd(EventListener eventListener, ImageRequest imageRequest, Bitmap bitmap) {
    }

    public static void onTransformStart(EventListener eventListener, ImageRequest imageRequest, Bitmap bitmap) {
    }

    public static void onSizeResolveStart(EventListener eventListener, ImageRequest imageRequest) {
    }

    public static void onSizeResolved(EventListener eventListener, ImageRequest imageRequest, Size size) {
    }

    /**
     * Outcome hooks for a finished request. Nothing is recorded from the result or error, and
     * nothing is rethrown.
     */
    public static void onSuccess(EventListener eventListener, ImageRequest imageRequest, SuccessResult successResult) {
    }

    public static void onCancel(EventListener eventListener, ImageRequest imageRequest) {
    }

    public static void onError(EventListener eventListener, ImageRequest imageRequest, ErrorResult errorResult) {
    }

    public static void onStart(EventListener eventListener, ImageRequest imageRequest) {
    }

    /**
     * Intercept and map hooks receive the request data as a plain Object, which is never
     * inspected.
     */
    public static void onInterceptStart(EventListener eventListener, ImageRequest imageRequest, Object obj) {
    }

    public static void onMapEnd(EventListener eventListener, ImageRequest imageRequest, Object obj) {
    }

    public static void onMapStart(EventListener eventListener, ImageRequest imageRequest, Object obj) {
    }

    public static void onKeyCreated(EventListener eventListener, ImageRequest imageRequest, String str) {
    }

    /**
     * Fetch and decode hooks get the Fetcher or Decoder with its Options, and the end hooks also
     * get the produced result. None of these is read.
     */
    public static void onFetchStart(EventListener eventListener, ImageRequest imageRequest, Fetcher fetcher, Options options) {
    }

    public static void onFetchEnd(EventListener eventListener, ImageRequest imageRequest, Fetcher fetcher, Options options, FetchResult fetchResult) {
    }

    public static void onDecodeStart(EventListener eventListener, ImageRequest imageRequest, Decoder decoder, Options options) {
    }

    public static void onDecodeEnd(EventListener eventListener, ImageRequest imageRequest, Decoder decoder, Options options, DecodeResult decodeResult) {
    }

}
