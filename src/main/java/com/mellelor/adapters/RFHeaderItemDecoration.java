package com.mellelor.adapters;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mellelor.App;

public class RFHeaderItemDecoration extends RecyclerView.ItemDecoration {
    private StickyHeaderInterface headerInterface;
    private GestureDetector gestureDetector;
    private int headerHeight;

    private boolean headerPinned = false;

    /**
     * Инициализация
     *
     * @param recyclerView    - recycler view для которого потребовалось отображение заголовочных элементов
     * @param headerInterface - интерфейс, кототорый должен быть реализован адаптером recycler view
     */
    public RFHeaderItemDecoration(final RecyclerView recyclerView, final StickyHeaderInterface headerInterface) {
        this.headerInterface = headerInterface;
        gestureDetector = new GestureDetector(App.getAppContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(final MotionEvent e) {
                    return true;
                }
            }
        );

        // Управляем событиями прикосновения к списку, чтобы обаботать событие нажатия на заголовок
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {

            }

            /**
             * В обработчике событий прикосновения смотрим, не попало ли прикосновение на заголовок. Если попало,
             * то отправляем событие нажатия на заголовок.
             */
            @Override
            public boolean onInterceptTouchEvent(final RecyclerView recyclerView, final MotionEvent e) {
                if(e.getY() <= headerHeight && gestureDetector.onTouchEvent(e)) {
                    headerInterface.onHeaderTapped();
                    return true;
                }

                return false;
            }

            @Override
            public void onTouchEvent(final RecyclerView recyclerView, final MotionEvent event) {

            }
        });
    }

    private void drawHeader(final Canvas c, final View header) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();
    }

    private void drawPushedHeader(final Canvas canvas, final View currentHeader, final View nextHeader) {
        canvas.save();
        canvas.translate(0, nextHeader.getTop() - currentHeader.getHeight());
        currentHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * Приведение View с заголовочным элементом в нужный вид
     *
     * @param parent - кординатор (RecyclerView)
     * @param header - View заголовочного элемента
     */
    private void measureAndLayoutHeader(final ViewGroup parent, final View header) {
        // Получаем спецификацию размера для заполнения родительской ширины и вписывания в родительскую высоту
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);

        header.measure(childWidthSpec, childHeightSpec);
        headerHeight = header.getMeasuredHeight();
        header.layout(0, 0, header.getMeasuredWidth(), headerHeight);
    }

    /**
     * Возвращает view, которая находится под переданной позицией. Если под переданной позицией нет view, то возвращает null.
     *
     * @param rv - recycler view
     * @param y  - позиция для которой ищем view
     */
    private View findChildUnder(final RecyclerView rv, final int y) {
        View child;
        for(int i = 0; i < rv.getChildCount(); i++) {
            child = rv.getChildAt(i);
            if(child.getBottom() > y && child.getTop() <= y) {
                return child;
            }
        }
        return null;
    }

    /**
     * Создает заголовочную view для позиции в recycler view, которая передается в параметре
     *
     * @param position - позиция в recycler view для которой создаем соответствующую заголовочную view
     * @param rv       - recycler view
     * @return - созданная заголовочная view
     */
    private View createHeaderView(final int position, final RecyclerView rv) {
        // Получаем позицию заголовочного элемента для элемента, на который нужно вывести заголовочное view
        final int headerPosition = headerInterface.getHeaderPositionForItem(position);

        // Получаем id лейаута для заголовочного эдемента и заголовочной view соотвтетственно
        final int layoutResId = headerInterface.getHeaderLayoutId(headerPosition);
        final View headerView = LayoutInflater.from(rv.getContext()).inflate(layoutResId, rv, false);

        // Вызываем метод адаптером через callback для того, чтобы он заполнил заголовочную view данными
        headerInterface.bindHeaderView(headerView, headerPosition);

        return headerView;
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        final View topChild = parent.getChildAt(0);
        if(topChild == null) {
            return;
        }

        // Получаем позицию элемента recycler view, который на самом вернхнем месте списка, с учетом позиции скроллинга
        final int topChildPosition = parent.getChildAdapterPosition(topChild);
        if(topChildPosition == RecyclerView.NO_POSITION) {
            return;
        }

        final View currentHeader = createHeaderView(topChildPosition, parent);
        measureAndLayoutHeader(parent, currentHeader);

        final View childInContact = findChildUnder(parent, currentHeader.getBottom());
        if (childInContact == null) {
            return;
        }

        if (headerInterface.isHeader(parent.getChildAdapterPosition(childInContact))) {
            drawPushedHeader(c, currentHeader, childInContact);
            return;
        }

        drawHeader(c, currentHeader);
    }

    public interface StickyHeaderInterface {

        /**
         * Возвращает id лейаута для заголовочного элемента списка
         *
         * @return id лейаута для заголовочного элемента списка
         */
        int getHeaderLayoutId(int headerPosition);

        /**
         * Возвращает позицию заголовочного элемента для переданной позиции в списке
         *
         * @param itemPosition - позиция в списке, для которой мы ищем заголовочный элемент
         * @return позиция заголовочного элемента
         */
        int getHeaderPositionForItem(int itemPosition);

        /**
         * Заполняет переданную заголовочную view данными
         *
         * @param header         - заголовочная view, которую надо заполнить данными
         * @param headerPosition - позиция заголовочного элемента
         *                       списка для которой делаем header
         */
        void bindHeaderView(View header, int headerPosition);

        /**
         * Возвращает true, если переданная позиция в списке является заголовочным элементом
         *
         * @param itemPosition - позиция, которую мы проверяем
         * @return - true, если переданная позиция в списке является заголовочным элементом
         */
        boolean isHeader(int itemPosition);

        /**
         * Метод обрабатывает событие нажатия на заголовок
         */
        void onHeaderTapped();
    }
}
