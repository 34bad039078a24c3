/*
 * Tests feed hand-built JSON answers to the app's parsers and record what each one reports through
 * a ParserCallback. The callback keeps every element and every error message in two lists, so each
 * test checks both lists. Each test method gets a fresh instance and so starts with empty lists.
 * The tests cover error answers, empty record lists, decimal commas and LogDatum times in history
 * values, keeping each parser tied to its own callback, and StationInfo equality.
 */
package com.cytelin.netview.http;

import static org.junit.Assert.assertEquals;

import com.cytelin.netview.model.BasicModel;
import com.cytelin.netview.model.HistoryModel;
import com.cytelin.netview.model.StationInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Runs under Robolectric, so Android classes the parsers or models touch resolve on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    /**
     * Filled in arrival order, so elements.get(0) is the first record the parser reported.
     */
    private final List<BasicModel> elements = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final ParserCallback callback = new ParserCallback() {
        @Override
        public void onReceiveElement(BasicModel model) {
            elements.add(model);
        }

        @Override
        public void onReceiveError(String msg) {
            errors.add(msg);
        }
    };

    @Test
    public void anErrorAnswerGivesItsMessageAndNoElements() throws Exception {
        // The answer also carries a well-formed station, so the test checks that IsError true
        // stops the parser before any station is reported.
        new JSONStationList(callback).parseJSON(new JSONObject("{'IsError': true, 'Message': 'Login failed',"
                + " 'Stations': [{'StationId': '1', 'DeviceId': 'D', 'StationName': 'S', 'LoggerName': 'L'}]}"));
        assertEquals("[Login failed]", errors.toString());
        assertEquals(0, elements.size());
    }

    @Test
    public void emptyRecordsGiveNoData() throws Exception {
        // An empty Records array is reported as the error "No data" rather than as zero elements
        // with no error.
        new JSONCurrentValue(callback, new StationInfo("1", "D", "S", "L"))
                .parseJSON(new JSONObject("{'IsError': false, 'Records': []}"));
        assertEquals("[No data]", errors.toString());
        assertEquals(0, elements.size());
    }

    @Test
    public void historyValuesTakeADecimalCommaAndTheirLogDatum() throws Exception {
        new JSONStationHistory(callback).parseJSON(new JSONObject("{'IsError': false, 'Records': ["
                + "{'Columns': [{'Alias': 'LogDatum', 'Value': '20.03.2026 08:00:00'}, {'Alias': 'Level', 'Value': '0,95', 'Unit': 'm'}]},"
                + "{'Columns': [{'Alias': 'LogDatum', 'Value': '12.03.2026 08:30:00'}, {'Alias': 'Level', 'Value': '12.5', 'Unit': 'm'}]}]}"));
        assertEquals(0, errors.size());
        // Read from a static method on HistoryModel, not from the callback list.
        assertEquals(2, HistoryModel.getSize());
        // The pattern has no seconds, so these checks compare times only to the minute.
        final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        final HistoryModel first = (HistoryModel) elements.get(0);
        final HistoryModel second = (HistoryModel) elements.get(1);
        // "0,95" must come back as 0.95 from both getValue and getDigitValue. The records keep the
        // order they had in the answer, and here the newer one comes first.
        assertEquals("20.03.2026 08:00 0.95 0.95", format.format(first.getTime().getTime()) + " "
                + first.getValue().getValue() + " " + first.getValue().getDigitValue());
        assertEquals("12.03.2026 08:30 12.5", format.format(second.getTime().getTime()) + " " + second.getValue().getDigitValue());
    }

    @Test
    public void eachParserAnswersItsOwnCallback() throws Exception {
        final JSONStationList list = new JSONStationList(callback);
        // A second test instance supplies a separate callback with its own lists.
        final ParserTest other = new ParserTest();
        // Building a parser with another callback after the list parser exists must not send the
        // list parser's station to that callback.
        new JSONStationHistory(other.callback);
        list.parseJSON(new JSONObject("{'IsError': false,"
                + " 'Stations': [{'StationId': '1', 'DeviceId': 'D', 'StationName': 'S', 'LoggerName': 'L'}]}"));
        assertEquals(1, elements.size());
        assertEquals(0, other.elements.size());
    }

    @Test
    public void equalStationsHashAlike() {
        final StationInfo station = new StationInfo("1", "D", "S", "L");
        // Same StationId and DeviceId but a different name and a null LoggerName. The test
        // requires such stations to be equal and to hash alike, so they match as map keys.
        final StationInfo renamed = new StationInfo("1", "D", "Renamed", null);
        assertEquals(station, renamed);
        assertEquals(station.hashCode(), renamed.hashCode());
    }
}
