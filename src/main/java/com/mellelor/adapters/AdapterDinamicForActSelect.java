package com.mellelor.adapters;

import androidx.fragment.app.FragmentManager;

// реализация обновления ViewPager для динамической загрузки страниц
public class AdapterDinamicForActSelect extends AdapterDinamicViewPager {

    public AdapterDinamicForActSelect(FragmentManager fm) {
        super(fm);
    }

    // страницы пересоздаются при каждом notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
