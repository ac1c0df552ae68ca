/*
 * Declares an empty Fragment subclass with no views or behaviour.
 */
package com.bravofen.fragment;

import android.support.v4.app.Fragment;

public class TaskSinginListFragment extends Fragment{
}
