package com.cyrotia.indexes;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.custom.TextViewRobotoLight;
import com.cyrotia.custom.TextViewRobotoMedium;
import com.cyrotia.custom.TextViewRobotoRegular;

/**
 * Speed index built from explicit margins and a single layout. It reads no alignment preference
 * and adds no touch listener.
 */
public class IndexSpeed extends Index {

    // Корневой элемент
    // Root element
    private RelativeLayout mRootView;

    // Integer part of display index
    private TextViewRobotoMedium intPart;

    // Fractional part of display index
    private TextViewRobotoMedium fracPart;

    // Index measurement units name
    private TextViewRobotoRegular unit;

    // Display index name
    private TextViewRobotoLight label;

    /**
     * The heights are applied as pixel text sizes. The margins are applied to weighted
     * LinearLayout params.
     */
    public IndexSpeed(final IIndexEventsListener _listener, LayoutInflater _inflater,
                      int _marginLeft, int _marginTop, int _marginRight, int _marginBottom,
                      int _integerPartIndexHeight,
                      int _fractionalPartIndexHeight, int _unitNameHeight) {

        // Содержимое индекса
        // Content index
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,1);
        params.setMargins(_marginLeft, _marginTop, _marginRight, _marginBottom);

        // Inflated without a parent, so the params are set on the root next.
        mRootView = (RelativeLayout) _inflater.inflate(R.layout.index_speed, null);
        mRootView.setLayoutParams(params);
        // The base field is set too, which setChangeable reads, and the base context, through
        // which setType reads the label text.
        super.mRootView = mRootView;
        ctx = _inflater.getContext();

        intPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.integer_part);
        intPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _integerPartIndexHeight);
        fracPart = (TextViewRobotoMedium) mRootView.findViewById(R.id.fractional_part);
        fracPart.setTextSize(TypedValue.COMPLEX_UNIT_PX, _fractionalPartIndexHeight);
        unit = (TextViewRobotoRegular) mRootView.findViewById(R.id.unit);
        unit.setTextSize(TypedValue.COMPLEX_UNIT_PX, _unitNameHeight);
        label = (TextViewRobotoLight) mRootView.findViewById(R.id.index_name);
        // Set after the views are bound, so the index starts as a speed index.
        setType(Utils.INFO_TYPE.SPEED);
        //Обработчик нажатия на индекс
        // Pressing on the index handler
        mRootView.findViewById(R.id.triangle).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clicks on the triangle pass this index to the listener given to the constructor.
                _listener.chooseIndex(IndexSpeed.this);
            }
        });

    }

    /**
     * Needed because of the shadowing field above.
     */
    @Override
    public View getItemView() {
        return mRootView;
    }

    @Override
    public TextView getIntPart() {
        return intPart;
    }

    @Override
    public TextView getUnitPart() {
        return unit;
    }

    @Override
    public TextView getFractionPart() {
        return fracPart;
    }

    @Override
    public TextView getLabel() {
        return label;
    }

}
