package com.veldenia.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * A fragment that can ask its host activity to finish it. The host must implement
 * FragmentEventListener.
 */
public abstract class FinishableFragment extends Fragment {

    public interface FragmentEventListener {
        void onFragmentFinished(FinishableFragment fragment);
    }

    FragmentEventListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.listener = (FragmentEventListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + FragmentEventListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that finish() after detach does nothing instead of calling a gone activity.
        listener = null;
    }

    public void finish() {
        if (listener != null)
            listener.onFragmentFinished(this);
    }
}
