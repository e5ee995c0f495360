package io.jaldafen.android.presentation.mvp.dialog.view

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

// Lambda producer returning the view-model store of the supplied owner.
class ViewModelStoreProducer(private val owner: Lazy<ViewModelStoreOwner>) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore = owner.value.viewModelStore
}
