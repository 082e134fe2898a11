package com.torlarex.smartrecycling.printer.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

/** One deposit voucher as it goes to the printer. */
@Data
public class VoucherPrintJob {

    private List<DepositItem> depositItems;
    private double totalMoney;
    /** Empty, or the symbol followed by a space. */
    private String currencySymbol;
    private String printTime;
    private String orderId;
    private String voucherId;
    private String writeOffNumberMark;
    private String qrCode;
    private String desc;
    private String desc2;

    /** One row: a kind of container, its count, the unit price and the amount. */
    @Getter
    @AllArgsConstructor
    public static class DepositItem {

        private String name;
        private int count;
        private double unitPrice;
        private double amount;
    }
}
