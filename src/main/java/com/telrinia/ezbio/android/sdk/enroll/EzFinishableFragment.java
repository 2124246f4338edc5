/*
 * Base fragment that requires its hosting activity to implement FragmentEventListener and lets
 * subclasses report completion to that activity by calling finish().
 */
package com.telrinia.ezbio.android.sdk.enroll;

import android.app.Activity;
import android.app.Fragment;

public class EzFinishableFragment extends Fragment{

    public interface FragmentEventListener{
        void onFragmentFinished(EzFinishableFragment fragment);
    }

    FragmentEventListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A failed cast is rethrown with the activity's name, so a host lacking the interface
            // fails at attach time instead of later.
            this.listener = (FragmentEventListener) activity;
        }catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement "+FragmentEventListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, finish() silently does nothing because the listener is null.
        listener=null;
    }

    public void finish(){
        if(listener!=null)
            listener.onFragmentFinished(this);
    }

}
