/*
 * Checks that ReflectionTextMapper.applyMap fills an object's String fields from a map keyed by
 * "RVM-UI-", the class name in upper snake case and the field name, leaving other fields alone. It
 * also checks that TransactionListDto takes its date and voucher from an archive entry and its
 * order, serial and counts from a posting.
 */
package com.caltevex.smartrecycling.handler.thirdpary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.caltevex.smartrecycling.entity.PostingEntity;
import com.caltevex.smartrecycling.handler.thirdpary.dto.TransactionListDto;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import caltevex.smartrecycling.base.entity.ThrTransactionArchiveEntity;

public class ReflectionTextMapperTest {

    /**
     * The class name GoodByeActivityBinding maps to the key part GOOD_BYE_ACTIVITY_BINDING, with
     * one underscore before each inner capital.
     */
    static class GoodByeActivityBinding {
        String goodbyeTitle = "old";
        String tvback;
        /**
         * Not a String, so a matching key must leave it untouched.
         */
        Integer count;
    }

    @Test
    public void applyMapSetsOnlyTheStringFieldsWithAKey() {
        GoodByeActivityBinding binding = new GoodByeActivityBinding();
        Map<String, String> texts = new HashMap<>();
        texts.put("RVM-UI-GOOD_BYE_ACTIVITY_BINDING-goodbyeTitle", "Thank you");
        texts.put("RVM-UI-GOOD_BYE_ACTIVITY_BINDING-count", "7");
        // GOODBYE without the underscore does not match the class part, so tvback stays null.
        texts.put("RVM-UI-GOODBYE_ACTIVITY_BINDING-tvback", "wrong class part");

        ReflectionTextMapper.applyMap(binding, texts);

        assertEquals("Thank you", binding.goodbyeTitle);
        assertNull(binding.tvback);
        assertNull(binding.count);
    }

    @Test
    public void transactionListDtoJoinsTheArchiveEntryAndItsPosting() {
        ThrTransactionArchiveEntity archived = new ThrTransactionArchiveEntity();
        archived.setDate_time("2026-12-17 10:00:00");
        archived.setVoucherId("V-42");
        PostingEntity posting = new PostingEntity();
        posting.setOrderId("O-7");
        posting.setSerialNumber("SN-1");
        posting.setNumberOfAcceptedContainers(3);
        posting.setNumberOfRejectedContainers(1);

        TransactionListDto dto = new TransactionListDto(archived, posting);

        // The first two values come from the archive entry, the rest from the posting.
        assertEquals("2026-12-17 10:00:00", dto.getSaveDateTime());
        assertEquals("V-42", dto.getVoucherId());
        assertEquals("O-7", dto.getOrderId());
        assertEquals("SN-1", dto.getSerialNumber());
        assertEquals(Integer.valueOf(3), dto.getNumberOfAcceptedContainers());
        assertEquals(Integer.valueOf(1), dto.getNumberOfRejectedContainers());
    }
}
