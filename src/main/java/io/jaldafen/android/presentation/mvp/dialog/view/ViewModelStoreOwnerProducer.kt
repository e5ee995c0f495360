package io.jaldafen.android.presentation.mvp.dialog.view

import androidx.lifecycle.ViewModelStoreOwner

// Lambda producer returning a view-model store owner.
class ViewModelStoreOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
