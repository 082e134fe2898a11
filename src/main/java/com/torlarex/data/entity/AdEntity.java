package com.torlarex.data.entity;

import lombok.Data;

/** One advertising entry: its media address, its slot module and, on the machine, the cached file. */
@Data
public class AdEntity {
    private String imgHref;
    private String module;
    private transient String localCache;
}
