package com.caltevex.smartrecycling.entity;

import java.util.List;

import caltevex.smartrecycling.base.entity.BarCodeInfo;
import lombok.Data;

/** The backend's article list and its version. */
@Data
public class BarcodeEntity {
    private String version;
    private List<BarCodeInfo> list;
}
