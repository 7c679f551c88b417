/*
 * Maps each OCR language to two codes. Jackson reads and writes the lowercase two-letter name
 * given by @JsonProperty, while the Lombok getter getValue returns the longer code stored in
 * value.
 */
package at.lorrorix.flowy.core.enums.steps;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum OcrLanguage {
    /**
     * For example, JSON "en" maps to EN, whose getValue() is "eng". ZH stands apart because its
     * value "chi_sim" is not three letters.
     */
    @JsonProperty("bg") BG("bul"),
    @JsonProperty("cs") CS("ces"),
    @JsonProperty("zh") ZH("chi_sim"),
    @JsonProperty("hr") HR("hrv"),
    @JsonProperty("da") DA("dan"),
    @JsonProperty("nl") NL("nld"),
    @JsonProperty("de") DE("deu"),
    @JsonProperty("el") EL("ell"),
    @JsonProperty("en") EN("eng"),
    @JsonProperty("et") ET("est"),
    @JsonProperty("fi") FI("fin"),
    @JsonProperty("fr") FR("fra"),
    @JsonProperty("hu") HU("hun"),
    @JsonProperty("it") IT("ita"),
    @JsonProperty("ga") GA("gle"),
    @JsonProperty("lv") LV("lav"),
    @JsonProperty("lt") LT("lit"),
    @JsonProperty("mt") MT("mlt"),
    @JsonProperty("pl") PL("pol"),
    @JsonProperty("pt") PT("por"),
    @JsonProperty("ro") RO("ron"),
    @JsonProperty("ru") RU("rus"),
    @JsonProperty("sk") SK("slk"),
    @JsonProperty("sl") SL("slv"),
    @JsonProperty("es") ES("spa"),
    @JsonProperty("sr") SR("srp"),
    @JsonProperty("sv") SV("swe"),
    @JsonProperty("tr") TR("tur"),
    @JsonProperty("uk") UK("ukr");

    private final String value;

}
