/*
 * Hands out a LifecycleRegistry whose state moves only when the setters are called, so
 * lifecycle-aware components follow a lifecycle the caller controls. Each getLifecycle call also
 * logs the registry's observer count and current state.
 */
package de.zenlevan.remotecamera;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Class for simulating a lifecycle owner's lifecycle, whose state is set manually.
 */


public class CustomLifeCycleOwner implements LifecycleOwner {
    private static final String TAG ="CustomLifeCycleOwner" ;
    private LifecycleOwner lifecycleOwner;
    private LifecycleRegistry lifecycleRegistry;

    public CustomLifeCycleOwner(LifecycleOwner lifecycleOwner){
        this.lifecycleOwner=lifecycleOwner;
        // The registry is created with the wrapped owner as its provider, not with this object.
        lifecycleRegistry=new LifecycleRegistry(this.lifecycleOwner);
    }

    public void setCreated(){
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    public void setStarted(){
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }
    public void setResumed(){
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }

    /**
     * Walks the state down one step at a time, through STARTED and CREATED, to DESTROYED.
     */
    public void setDestroyed(){
        lifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        Log.d(TAG,"getLifecycle()");
        Log.d(TAG,"observers: "+lifecycleRegistry.getObserverCount());
        Log.d(TAG,"state: "+lifecycleRegistry.getCurrentState());
        return lifecycleRegistry;
    }
}
