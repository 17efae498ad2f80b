// Stands in for the IMG.LY PhotoEditor SDK's StateHandler (ly.img.android.pesdk.backend.model.state.manager), which
// is not served: the editor's holder of its state models, which hands each change on to its listeners.
package ly.img.android.pesdk.backend.model.state.manager;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.ReflectionClassResolver;
import kotlin.reflect.KClass;
import ly.img.android.Feature;
import ly.img.android.IMGLYProduct;

public class StateHandler implements SettingsHolderInterface {
    private Context context;
    private final IMGLYProduct product;
    private final Map<Class<?>, StateObservable<?>> states = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public StateHandler(Context context, IMGLYProduct product) {
        this.context = context;
        this.product = product;
        registerListener(new ImglyEventDispatcher(this));
        ImglyEventDispatcher.registerSettingsHolder(this);
    }

    /** No editor's StateHandler is reachable from a context. */
    public static class StateHandlerNotFoundException extends Exception {
        public StateHandlerNotFoundException(String message) {
            super(message);
        }
    }

    /** A handler of its own for the context's product, for views shown outside an editor. */
    public StateHandler(Context context) {
        this(context, IMGLYProduct.getProductOfContext(context));
    }

    public StateHandler(Context context, SettingsList settingsList) {
        this(context, settingsList.getProduct(), settingsList);
    }

    /** A handler that takes over the settings of the list. */
    public StateHandler(Context context, IMGLYProduct product, SettingsList settingsList) {
        this(context, product);
        for (Map.Entry<Class<? extends StateObservable<?>>, StateObservable<?>> entry : settingsList.stateObservables.entrySet()) {
            states.put(getStoreClass(entry.getKey()), entry.getValue());
            entry.getValue().attachToHandler(this);
        }
    }

    /** The StateHandler of the editor the context belongs to. */
    public static StateHandler findInContext(Context context) throws StateHandlerNotFoundException {
        Context current = context;
        while (current != null) {
            if (current instanceof ly.img.android.pesdk.ui.activity.StateHandlerOwner) {
                return ((ly.img.android.pesdk.ui.activity.StateHandlerOwner) current).getStateHandler();
            }
            current = current instanceof android.content.ContextWrapper ? ((android.content.ContextWrapper) current).getBaseContext() : null;
        }
        throw new StateHandlerNotFoundException("No editor StateHandler in " + context);
    }

    /** The settings held now, as a list that can be parcelled. */
    @SuppressWarnings("unchecked")
    public SettingsList createSettingsListDump() {
        Map<Class<? extends StateObservable<?>>, StateObservable<?>> settings = new java.util.HashMap<>();
        for (Map.Entry<Class<?>, StateObservable<?>> entry : states.entrySet()) {
            if (entry.getValue() instanceof Settings) {
                settings.put((Class<? extends StateObservable<?>>) entry.getKey(), entry.getValue());
            }
        }
        return new SettingsList(product, settings);
    }

    public Context getContext() {
        return context;
    }

    /** The editor is left: its states are removed (the listeners told) and no longer held. */
    public void release() {
        for (StateObservable<?> state : new java.util.ArrayList<>(states.values())) unregisterState(state);
    }

    /** The activity is recreated and the handler kept for the next one: meanwhile it holds no activity. */
    public void prepareToRetain() {
        context = context.getApplicationContext();
    }

    /** The (new) activity of the editor is the handler's context from now on. */
    public void bindActivity(@NonNull android.app.Activity activity) {
        context = activity;
    }

    /** States are stored under the class they were asked for. */
    public static <T> Class<T> getStoreClass(Class<T> stateClass) {
        return stateClass;
    }

    public static <T> Class<T> getImplementationClass(IMGLYProduct product, Class<T> stateClass) {
        return stateClass;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends StateObservable<?>> T getStateModel(Class<T> stateClass) {
        Class<T> storeClass = getStoreClass(stateClass);
        T state = (T) states.get(storeClass);
        if (state == null && java.lang.reflect.Modifier.isAbstract(stateClass.getModifiers())) {
            // an abstract state (SaveSettings) is the product's implementation that the handler holds (PhotoEditorSaveSettings)
            for (StateObservable<?> held : states.values()) if (stateClass.isInstance(held)) return (T) held;
        }
        if (state == null) {
            T created;
            try {
                created = getImplementationClass(product, stateClass).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Error while instance state class " + stateClass, e);
            }
            // Only one thread's new state is held. No monitor is held while it is attached: attaching tells the event
            // dispatcher, whose lock a dispatching thread may hold while it asks for a state here.
            state = (T) states.putIfAbsent(storeClass, created);
            if (state != null) return state;
            state = created;
            state.attachToHandler(this);
            if (state instanceof Settings) ((Settings<?>) state).onInitialized();
        }
        return state;
    }

    @NonNull
    public <T extends StateObservable<?>> T getStateObservable(Class<T> stateClass) {
        return getStateModel(stateClass);
    }

    @NonNull
    public <T extends StateObservable<?>> T getModel(Class<T> stateClass) {
        return getStateModel(stateClass);
    }

    @NonNull
    public <T extends Settings<?>> T getSettingsModel(Class<T> settingsClass) {
        return getStateModel(settingsClass);
    }

    @SuppressWarnings("unchecked")
    public StateObservable<?> getStateModelByClassName(String className) {
        try {
            return getStateModel((Class<StateObservable<?>>) Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public <StateClass extends StateObservable<?>> StateClass getState(Class<StateClass> stateClass) {
        return getStateModel(stateClass);
    }

    @Override
    public <StateClass extends Settings<?>> StateClass getSettings(Class<StateClass> settingsClass) {
        return getStateModel(settingsClass);
    }

    @Override
    public <StateClass extends StateObservable<?>> StateClass getState(KClass<StateClass> stateClass) {
        return getStateModel(ReflectionClassResolver.toJavaClass(stateClass));
    }

    /** stateHandler[SomeState::class] from Kotlin. */
    public <StateClass extends StateObservable<?>> StateClass get(KClass<StateClass> stateClass) {
        return getState(stateClass);
    }

    public <StateClass extends StateObservable<?>> StateClass getStateByKClass(KClass<StateClass> stateClass) {
        return getState(stateClass);
    }

    @Override
    public void resetSettings(Class<? extends Settings<?>> settingsClass) {
        StateObservable<?> state = states.get(getStoreClass(settingsClass));
        if (state instanceof Settings) ((Settings<?>) state).resetToDefaults();
    }

    public boolean isSettingsEnabled(Class<? extends Settings<?>> settingsClass) {
        return isEnabled(states.get(getStoreClass(settingsClass)));
    }

    public boolean isStateEnabledByName(String className) {
        for (Map.Entry<Class<?>, StateObservable<?>> entry : states.entrySet()) {
            if (entry.getKey().getName().equals(className)) return isEnabled(entry.getValue());
        }
        return false;
    }

    /** A held state is enabled; settings only while they hold a change (values of a feature the licence refuses never change). */
    private static boolean isEnabled(StateObservable<?> state) {
        return state != null && (!(state instanceof Settings) || ((Settings<?>) state).hasChanges());
    }

    void registerState(StateObservable<?> state) {
        states.put(getStoreClass(state.getClass()), state);
        for (StateListener listener : listeners) listener.onAdded(state);
    }

    void unregisterState(StateObservable<?> state) {
        if (states.remove(getStoreClass(state.getClass()), state)) {
            for (StateListener listener : listeners) listener.onRemoved(state);
        }
    }

    public void registerListener(StateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregisterListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Binds an object (a view, panel or layer) to the events its class listens to. */
    public void registerListener(Object object) {
        if (object instanceof StateListener) {
            registerListener((StateListener) object);
        } else {
            for (StateListener listener : listeners) listener.onAdded(object);
        }
    }

    public void unregisterListener(Object object) {
        if (object instanceof StateListener) {
            unregisterListener((StateListener) object);
        } else {
            for (StateListener listener : listeners) listener.onRemoved(object);
        }
    }

    public void dispatchStateChanged(String event, boolean thumbOnly) {
        for (StateListener listener : listeners) listener.onChanged(event, thumbOnly);
    }

    @NonNull
    @Override
    public IMGLYProduct getProduct() {
        return product;
    }

    @Override
    public boolean hasFeature(@NonNull Feature feature) {
        return product.hasFeature(feature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Writes the settings it holds, each under its class. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(product);
        for (Map.Entry<Class<?>, StateObservable<?>> entry : states.entrySet()) {
            if (entry.getValue() instanceof Settings) {
                dest.writeSerializable(entry.getKey());
                dest.writeParcelable((Settings<?>) entry.getValue(), flags);
            }
        }
        dest.writeSerializable(null);
    }
}
