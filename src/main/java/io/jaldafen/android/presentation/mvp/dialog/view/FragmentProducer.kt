package io.jaldafen.android.presentation.mvp.dialog.view

import androidx.fragment.app.Fragment

// Lambda producer returning the fragment instance itself.
class FragmentProducer(private val fragment: Fragment) : () -> Fragment {
    override fun invoke(): Fragment = fragment
}
