package com.mellelor.interfaces;

public interface IntrOnRecyclerItemCountListener<T> {
}
