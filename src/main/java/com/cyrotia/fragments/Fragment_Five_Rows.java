/*
 * Shows a fixed five-row screen: a main time index on top, then pairs of distance, calories and
 * speed widgets, and an add-new widget in the last slot. onCreateView inflates the layout, finds
 * the row containers and calls calculateSizes before building any widget, because each widget
 * takes its text heights at construction. calculateSizes derives all sizes from
 * MainActivity.indexesFragmentHeight and indexesFragmentWidth, the row weights in the integer
 * resources, dimension resources and the bounds of the walking icon. The second and third rows use
 * the big sizes and the fourth and fifth rows use the small sizes.
 */
package com.cyrotia.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cyrotia.MainActivity;
import com.cyrotia.R;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.Indent;
import com.cyrotia.indexes.IndexAddNew;
import com.cyrotia.indexes.IndexCalories;
import com.cyrotia.indexes.IndexDistance;
import com.cyrotia.indexes.IndexMainTime;
import com.cyrotia.indexes.IndexSpeed;

/**
 * Fixed layout with a hard-coded set of indexes. It does not extend CyrotiaFragment and keeps no
 * list of indexes or preferences.
 */
public class Fragment_Five_Rows extends Fragment {

    /**
     * Row containers looked up by id in onCreateView and filled in top-to-bottom order.
     */
    private LinearLayout mMainIndexRow;
    private LinearLayout mSecondIndexRow;
    private LinearLayout mThirdIndexRow;
    private LinearLayout mFourIndexRow;
    private LinearLayout mFiveIndexRow;

    // main index
    private int mMainIndexValueMaxHeight;
    /**
     * Width bound for IndexMainTime: the fragment width minus the main index's side margins.
     */
    private int mMainIndexValueMaxWidth;
    // regular index
    private int mIntegerPartBigIndexHeght;
    /**
     * Big sizes are used by rows two and three and small sizes by rows four and five; each
     * fractional part and unit is derived from its integer part.
     */
    private int mFractionalPartBigIndexHeght;
    private int mIntegerPartSmallIndexHeght;
    private int mFractionalPartSmallIndexHeght;
    private int mUnitNameHeghtBigIndex;
    private int mUnitNameHeghtSmallIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Passes false for attachToRoot because the fragment's view is attached by its host, not
        // by the inflater.
        View v = inflater.inflate(R.layout.fragment_five_rows, container, false);

        mMainIndexRow = (LinearLayout) v.findViewById(R.id.main_index);
        mSecondIndexRow = (LinearLayout) v.findViewById(R.id.second_index_row);
        mThirdIndexRow = (LinearLayout) v.findViewById(R.id.third_index_row);
        mFourIndexRow = (LinearLayout) v.findViewById(R.id.fours_index_row);
        mFiveIndexRow = (LinearLayout) v.findViewById(R.id.fives_index_row);

        // Must run before the widgets below are constructed, since they read the computed heights.
        calculateSizes();

        // Indent(0, 0, 0, 5) gives the main index the same padding as mIndent in CyrotiaFragment.
        IndexMainTime mainItem = new IndexMainTime(getActivity(), (IIndexEventsListener) getActivity(), inflater, new Indent(0, 0, 0, 5), mMainIndexValueMaxWidth, mMainIndexValueMaxHeight);
        mMainIndexRow.addView(mainItem.getItemView());

        // The left column uses padding 0, 0, 3, 5 and the right column uses 3, 0, 0, 5, matching
        // lIndent and rIndent in CyrotiaFragment.
        IndexDistance item1 = new IndexDistance((IIndexEventsListener) getActivity(), inflater, 0, 0, 3, 5, mIntegerPartBigIndexHeght, mFractionalPartBigIndexHeght, mUnitNameHeghtBigIndex);
        IndexCalories item2 = new IndexCalories((IIndexEventsListener) getActivity(), inflater, 3, 0, 0, 5, mIntegerPartBigIndexHeght, mUnitNameHeghtBigIndex);

        mSecondIndexRow.addView(item1.getItemView());
        mSecondIndexRow.addView(item2.getItemView());

        // The third row repeats the big sizes of the second row.
        IndexSpeed item3 = new IndexSpeed((IIndexEventsListener) getActivity(), inflater, 0, 0, 3, 5, mIntegerPartBigIndexHeght, mFractionalPartBigIndexHeght, mUnitNameHeghtBigIndex);
        IndexDistance item4 = new IndexDistance((IIndexEventsListener) getActivity(), inflater, 3, 0, 0, 5, mIntegerPartBigIndexHeght, mFractionalPartBigIndexHeght, mUnitNameHeghtBigIndex);

        mThirdIndexRow.addView(item3.getItemView());
        mThirdIndexRow.addView(item4.getItemView());

        // The fourth and fifth rows use the small sizes.
        IndexSpeed item5 = new IndexSpeed((IIndexEventsListener) getActivity(), inflater, 0, 0, 3, 5, mIntegerPartSmallIndexHeght, mFractionalPartSmallIndexHeght, mUnitNameHeghtSmallIndex);
        IndexCalories item6 = new IndexCalories((IIndexEventsListener) getActivity(), inflater, 3, 0, 0, 5, mIntegerPartSmallIndexHeght, mUnitNameHeghtSmallIndex);

        mFourIndexRow.addView(item5.getItemView());
        mFourIndexRow.addView(item6.getItemView());


        IndexDistance item7 = new IndexDistance((IIndexEventsListener) getActivity(), inflater, 0, 0, 3, 5, mIntegerPartSmallIndexHeght, mFractionalPartSmallIndexHeght, mUnitNameHeghtSmallIndex);
        // Fills the last slot with the add-new widget, which takes no sizes.
        IndexAddNew addNewIndex = new IndexAddNew((IIndexEventsListener) getActivity(), inflater);

        mFiveIndexRow.addView(item7.getItemView());
        mFiveIndexRow.addView(addNewIndex.getItemView());

        return v;
    }

    /**
     * Row heights divide with integers before multiplying by the weight, so they are truncated.
     * For example, a height of 1000, a weight sum of 12 and a big weight of 2 give 83 * 2 = 166.
     * That row then gets an integer part of 74, a fractional part of 62 and a unit of 18.
     */
    @SuppressLint("NewApi")
    private void calculateSizes() {
        // расчитываем размер частей большего индекса
        int bigIndexRowHeght = MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.five_rows_screen_weight_sum) * getResources().getInteger(R.integer.five_rows_big_index_row_weight);
        mIntegerPartBigIndexHeght = (int) (bigIndexRowHeght * 0.45);
        mFractionalPartBigIndexHeght = (int) (mIntegerPartBigIndexHeght * 0.85);
        mUnitNameHeghtBigIndex = (int) (mIntegerPartBigIndexHeght * 0.25);
        // расчитываем размер частей меньших индексов
        int smallIndexRowHeght = MainActivity.indexesFragmentHeight / getResources().getInteger(R.integer.five_rows_screen_weight_sum) * getResources().getInteger(R.integer.five_rows_small_index_row_weight);
        // With a small weight of 1 the row is 83, so the integer part is 29, the fractional part
        // 24 and the unit 10.
        mIntegerPartSmallIndexHeght = (int) (smallIndexRowHeght * 0.35);
        mFractionalPartSmallIndexHeght = (int) (mIntegerPartSmallIndexHeght * 0.85);
        mUnitNameHeghtSmallIndex = (int) (mIntegerPartSmallIndexHeght * 0.35);
        float indexNameMarginTop = getResources().getDimension(R.dimen.regular_index_name_margin_top);
        float indexValueMarginBottom = getResources().getDimension(R.dimen.regular_index_value_margin_bottom);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The index name is taken as 14 sp in pixels using the system display metrics; at a scaled
        // density of 2 this is 28 px.
        float indexNameHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, metrics);

        // если расчитанный размер index_value меньше размера текста index_name, то заменяем его размером index_name
        // The fractional part and the unit then keep their shares of the new size.
        if (mIntegerPartSmallIndexHeght < indexNameHeight) {
            mIntegerPartSmallIndexHeght = (int) indexNameHeight;
            mFractionalPartSmallIndexHeght = (int) (mIntegerPartSmallIndexHeght * 0.85);
            mUnitNameHeghtSmallIndex = (int) (mIntegerPartSmallIndexHeght * 0.35);
        }
        // делаем проверку хватает ли нам для размещения всех элементов расчитанной высоты
        if (smallIndexRowHeght < indexNameMarginTop + indexValueMarginBottom + mIntegerPartSmallIndexHeght + indexNameHeight) {
            // в этом случае сообщаем об этом. Пока ничего не делаем.
            Log.d(getClass().getName(), "smallIndexRowHeght is not enough");
        } else {
            Log.d(getClass().getName(), "smallIndexRowHeght is enough");
        }
        // расчитываем размер индекс первого индекса
        float mainIndexHeightKft = ((float) getResources().getInteger(R.integer.five_rows_main_index_weight))/getResources().getInteger(R.integer.five_rows_screen_weight_sum);
        int mainIndexRowHeght = (int) (MainActivity.indexesFragmentHeight * mainIndexHeightKft);
        int topMargin = (int) getResources().getDimension(R.dimen.main_index_top_margin);
        // нам нужно значение только высоты фигурки спорта
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, so no bitmap is allocated and just outHeight is used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.btn_walking, options);
        int btnHeight = options.outHeight;
        // добавляем верхний и нижний отступы, которые были сделаны для визуального выравнивания иконки и текста
        int paddingTopBottom = (int) getResources().getDimension(R.dimen.main_index_value_top_bottom_padding) * 2;
        int paddingLeftRight = (int) (getResources().getDimension(R.dimen.main_index_left_margin) + getResources().getDimension(R.dimen.main_index_right_margin));
        // The main value's height is what remains of the row after the top margin, the icon height
        // and the vertical padding.
        mMainIndexValueMaxHeight = mainIndexRowHeght - topMargin - btnHeight - paddingTopBottom;
        mMainIndexValueMaxWidth = MainActivity.indexesFragmentWidth - paddingLeftRight;
    }

}
