package com.cyrotia.utils;

/**
 * Класс для возврата интервального значения 2 параметров
 */
public class IndexIntervalValue {

    /**
     * Значение параметра, например высоты в точке и т.д.
     */
    public float parameterValue = 0;
    /**
     * Значение для интервала, например вариометра между точками
     */
    public float intervalValue = 0;

}
