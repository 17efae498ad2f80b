package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import cn.ReflectionClassResolver;
import cq.ParcelClassCodec;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.utils.WeakCallSet;

/**
 * Base of every state object. It keeps a weak link to its holder, the product it belongs to, and
 * its change callbacks.
 */
public abstract class StateObservable<EventEnum extends Enum<?>> {


    private static final class CallbackSet extends WeakCallSet<StateCallback> {
        public void notifyCallbacks(String stateName) {
            for (StateCallback object : this) {
                object.onStateChanged(stateName);
            }
        }
    }

    /**
     * Thrown when an action needs a StateObservable that is attached to a holder.
     */
    public static class StateUnboundedException extends StateUnbindedException {
    }

    /**
     * Thrown when an action needs a StateObservable that is attached to a holder.
     *
     * @deprecated use {@link StateUnboundedException} instead
     */
    @Deprecated
    public static class StateUnbindedException extends RuntimeException {
        /**
         * Both exception types share this message. StateUnboundedException extends this deprecated
         * type, so existing catch blocks still catch it.
         */
        StateUnbindedException() {
            super("This stateClass model must be attached to a StateHandler before you can call this action");
        }
    }


    /**
     * The holder is held weakly, so states do not keep it alive and getHolder() may return null.
     */
    @NonNull
    private WeakReference<SettingsHolderInterface> holder = new WeakReference<>(null);
    /**
     * Stays true after the holder is collected. Only switchHandler clears it, and the unbound
     * checks throw only when the holder is null and this is false.
     */
    private boolean attached = false;
    protected boolean initialized = false;

    private CallbackSet callbacks = new CallbackSet();
    /**
     * UNKNOWN means "take it from the holder". The first attach fixes the product.
     */
    private IMGLYProduct product = IMGLYProduct.UNKNOWN;

    @SuppressWarnings("UnusedParameters")
    @Deprecated
    public StateObservable(Class<? extends Enum> eventEnumClassThatWillBeIgnored) {
        this();
    }

    public StateObservable() {
    }


    /**
     * A null parcel builds a plain instance. Read order mirrors writeToParcel: codec fields, then
     * product.
     */
    protected StateObservable(Parcel in) {
        if (in != null) {
            ParcelClassCodec.read(this.getClass(), in);
            product = (IMGLYProduct) in.readSerializable();
        }
    }

    protected final boolean hasFeature2(Feature featureToCheck) {
        return getProduct().hasFeature(featureToCheck);
    }

    /**
     * Register an callback Object and get events in {@link StateCallback#onStateChanged(String)}
     *
     * @param callback the listener that will receive callbacks
     */
    public synchronized void addCallback(StateCallback callback) {
        // While frozen, adding a callback only logs, but removeCallback throws.
        if (isFrozen()) {
            Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
            return;
        }
        callbacks.addCallback(callback);
    }


    /**
     * This Method can be overridden from subclasses.
     * It will be called after the StateObservable has been attached,
     * following {@link #onStateAttached()}.
     */
    protected void onAttached() {

    }


    /**
     * Same as notifyStateChanged with thumbOnly false.
     */
    protected void notifyChanged(String stateName) {
        notifyStateChanged(stateName, false);
    }


    /**
     * This function will send the stateName to the notification center
     *
     * @param stateName the getName off the variable that was changed
     * @see StateHandler#dispatchStateChanged
     */
    protected void notifyStateChanged(String stateName, boolean thumbOnly) {
        // Nothing is sent while frozen. Without a StateHandler holder, local callbacks are not
        // notified either.
        if (isFrozen()) {
            return;
        }
        StateHandler stateHandler = getStateHandler();
        if (stateHandler != null) {
            stateHandler.dispatchStateChanged(stateName, thumbOnly);
            callbacks.notifyCallbacks(stateName);
        }
    }


    /**
     * Access most of the service that the product offer.
     * <br>
     * <br> This is only accessible if the {@link StateObservable} was attached to an valid {@link StateHandler}.
     *
     * @return the StateHandler for which the StateObservable was attached or null
     */
    public StateHandler getStateHandler() {
        SettingsHolderInterface tempHolder = getHolder();
        return tempHolder instanceof StateHandler ? (StateHandler) tempHolder : null;
    }


    protected SettingsHolderInterface getHolder() {
        return holder.get();
    }

    /**
     * The base class is never frozen.
     */
    public boolean isFrozen() {
        return false;
    }

    /**
     * A short cut to get an registered instance from the product
     *
     * @param _StateClass the stateClass that you want
     * @param <StateClass>     The type of the state
     * @return the stateClass you want
     * @see StateHandler#getStateModel(Class)
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <StateClass extends StateObservable<?>> StateClass getState(@NonNull Class<StateClass> _StateClass) throws StateUnboundedException {
        // Resolution order: StateHandler, then the holder for Settings, then SettingsList,
        // otherwise an instance that is not kept.
        SettingsHolderInterface tempHolder = holder.get();
        if (tempHolder == null && !attached) {
            throw new StateUnboundedException();
        }
        if (tempHolder instanceof StateHandler) {
            return ((StateHandler) tempHolder).getStateModel(_StateClass);
        } else if (tempHolder != null && Settings.class.isAssignableFrom(_StateClass)) {
            //noinspection unchecked
            return (StateClass) tempHolder.getSettings((Class<Settings<?>>) _StateClass);
        } else if (tempHolder instanceof SettingsList) {
            return ((SettingsList) tempHolder).getOrCreateState(_StateClass);
        } else {
            // Each call returns a new, unregistered instance.
            try {
                return _StateClass.newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public StateObservable<?> getStateByClassName(@NonNull String className) throws StateUnboundedException {
        SettingsHolderInterface tempHolder = holder.get();
        if (tempHolder instanceof StateHandler) {
            return ((StateHandler) tempHolder).getStateModelByClassName(className);
        } else if (!attached) {
            throw new StateUnboundedException();
        } else {
            // With any holder other than a StateHandler, each call returns a new instance by class
            // name.
            try {
                return (StateObservable<?>) Class.forName(className).newInstance();
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }


    public <StateClass extends StateObservable<?>> StateClass getStateByKClass(@NonNull KClass<StateClass> sStateClass) {
        Class<StateClass> stateClass = ReflectionClassResolver.toJavaClass(sStateClass);
        return getState(stateClass);
    }


    /**
     * Returns if an setting is enabled or not.
     *
     * @param _StateClass the settings class that you want to check
     * @return boolean if setting is enabled
     */
    protected boolean isSettingEnabled(@NonNull Class<? extends Settings<?>> _StateClass) {
        SettingsHolderInterface tempHolder = holder.get();
        if (tempHolder == null && !attached) {
            throw new StateUnboundedException();
        } else if (tempHolder instanceof StateHandler) {
            return ((StateHandler) tempHolder).isSettingsEnabled(_StateClass);
        }

        // Any holder other than a StateHandler reports false.
        return false;
    }


    public final IMGLYProduct getProduct() {
        // The state's own product wins once set. Otherwise the holder's product is used.
        return this.product != IMGLYProduct.UNKNOWN ? this.product : getHolder().getProduct();
    }

    protected boolean isStateEnabledByName(@NonNull String stateClass) throws StateUnboundedException {
        SettingsHolderInterface tempHolder = holder.get();
        if (tempHolder == null && !attached) {
            throw new StateUnboundedException();
        } else if (tempHolder instanceof StateHandler) {
            return ((StateHandler) tempHolder).isStateEnabledByName(stateClass);
        }
        return false;
    }


    protected boolean isAttachedToHandler() {
        return getHolder() instanceof StateHandler;
    }


    /**
     * @return true if the StateObservable has no holder
     */
    public boolean isUnbound() {
        return holder.get() == null;
    }


    /**
     * This method should only be called by a settings holder
     *
     * @param stateHandler the holder to which the StateObservable will be attached
     * @throws IllegalArgumentException when the holder is configured for another product
     */
    protected void attachTo(@NonNull SettingsHolderInterface stateHandler) {
        // Throws when a state already tied to one product is attached to a holder of another
        // product.
        IMGLYProduct copy = this.product;
        this.product = stateHandler.getProduct();

        if (copy != IMGLYProduct.UNKNOWN && this.product != copy) {
            throw new IllegalArgumentException("Mixed Settings, found " + copy + " Settings in " + this.product + " config");
        }
        // Only attachTo marks the state initialized. attachToHandler does not.
        initialized = true;
        holder = new WeakReference<SettingsHolderInterface>(stateHandler);

        attached = true;
        // onStateAttached always runs before onAttached.
        onStateAttached();
        onAttached();
    }

    /**
     * This method should only be called by an StateHandler
     *
     * @param stateHandler the StateHandler to which the StateObservable will be attached
     * @throws IllegalArgumentException when the StateHandler is configured for another product
     */
    protected void attachToHandler(@NonNull StateHandler stateHandler) {
        IMGLYProduct copy = this.product;
        this.product = stateHandler.getProduct();
        if (copy != IMGLYProduct.UNKNOWN && this.product != copy) {
            throw new IllegalArgumentException("Mixed Settings, found " + copy + " Settings in " + this.product + " config");
        }

        holder = new WeakReference<SettingsHolderInterface>(stateHandler);

        attached = true;
        onStateAttached();
        onAttached();

        // Registration with the handler happens after both hooks.
        stateHandler.registerState(this);
    }


    /** The same as getState; the name the layer settings and states call it by. */
    @NonNull
    public <StateClass extends StateObservable<?>> StateClass getStateModel(@NonNull Class<StateClass> stateClass) throws StateUnboundedException {
        return getState(stateClass);
    }

    @NonNull
    public <StateClass extends Settings<?>> StateClass getSettingsModel(@NonNull Class<StateClass> settingsClass) throws StateUnboundedException {
        return getState(settingsClass);
    }

    /** Whether the state is bound to a StateHandler (not only to a settings list). */
    public boolean hasStateHandler() {
        return holder.get() instanceof StateHandler;
    }

    /** Binds the state to the StateHandler (a layer's settings made after the editor started). */
    protected void bindStateHandler(@NonNull StateHandler stateHandler) {
        attachToHandler(stateHandler);
    }

    /** Binds the state to a settings holder (a settings list before the editor starts). */
    protected void bindSettingsHolder(@NonNull SettingsHolderInterface settingsHolder) {
        attachTo(settingsHolder);
    }

    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    protected void onStateAttached() {

    }


    /**
     * Write order matches the Parcel constructor: codec fields, then product.
     */
    public void writeToParcel(Parcel dest, int flags) {
        ParcelClassCodec.write(this.getClass(), dest);
        dest.writeSerializable(product);
    }

    /**
     * Unregisters from the old handler only if it differs. Neither registers with the new one nor
     * runs attach hooks.
     */
    protected void switchHandler(StateHandler stateHandler) {
        SettingsHolderInterface tempHolder = holder.get();
        if (tempHolder instanceof StateHandler) {
            if (tempHolder != stateHandler) {
                ((StateHandler) tempHolder).unregisterState(this);
            }
        }

        // Cleared so the state counts as unattached until it is attached again.
        attached = false;
        holder = new WeakReference<SettingsHolderInterface>(stateHandler);
    }

    /**
     * Remove an callback Object and stop getting callbacks in {@link StateCallback#onStateChanged(String)}
     *
     * @param callback the listener that will no longer receive callbacks
     */
    public synchronized void removeCallback(StateCallback callback) {
        // Unlike addCallback, a frozen state throws here.
        if (isFrozen()) {
            throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
        }
        callbacks.remove(callback);
    }
}
