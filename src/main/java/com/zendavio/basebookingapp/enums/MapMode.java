package com.zendavio.basebookingapp.enums;

/**
 * The map types the user can choose in the map settings.
 */
public enum MapMode {
    Normal, Satellite, Hybrid
}
