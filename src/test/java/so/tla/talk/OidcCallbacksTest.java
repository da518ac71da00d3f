package so.tla.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OidcCallbacksTest {
    private static final String STATE = "s".repeat(43);
    private static final String TRANSACTION = "tmo_" + "a".repeat(80) + "." + "b".repeat(43);
    private static final String REDIRECT = "so.tla.talk://oauth2redirect?";
    private static final String GOOD = "transaction=" + TRANSACTION + "&code=c&state=" + STATE;

    @Test
    public void callbacksCarryExactlyTheirFields() {
        OidcCallbacks.OidcCallbackResult result =
                OidcCallbacks.parseCallback(REDIRECT + "code=a%20b%2B&transaction=" + TRANSACTION + "&%73tate=" + STATE);
        assertEquals(STATE, result.state);
        assertEquals(TRANSACTION, result.transaction);
        assertEquals("a b+", result.code);
        result = OidcCallbacks.parseCallback(REDIRECT + "error=access_denied&state=" + STATE);
        assertFalse(result.isSuccess());
        assertEquals("access_denied", result.error);
    }

    @Test
    public void malformedCallbacksAreRefused() {
        // Each URL alters one thing: scheme, host, path, port, fragment, a missing or extra
        // parameter, an error other than access_denied or an error combined with a code, a state
        // of 42 characters, the transaction prefix, separator or length (1 and 470 fail where 80
        // passes), a leading '+', a control character, 4097 or 0 code characters, a bad escape, a
        // repeated state even when percent-encoded, an empty pair, an empty key, or a key with no
        // '='.
        for (String url : new String[] {"https://oauth2redirect?" + GOOD, "so.tla.talk://other?" + GOOD,
                "so.tla.talk://oauth2redirect/?" + GOOD, "so.tla.talk://oauth2redirect:1?" + GOOD,
                REDIRECT + GOOD + "#f", REDIRECT.replace("?", ""),
                REDIRECT + GOOD + "&extra=1", REDIRECT + "code=c&state=" + STATE,
                REDIRECT + "error=server_error&state=" + STATE, REDIRECT + "error=sso_failed&code=c&state=" + STATE,
                REDIRECT + GOOD.replace(STATE, STATE.substring(1)), REDIRECT + GOOD.replace(STATE, "%2B" + STATE.substring(1)),
                REDIRECT + GOOD.replace("tmo_", "tmx_"), REDIRECT + GOOD.replace(".", "-"),
                REDIRECT + GOOD.replace("a".repeat(80), "a"), REDIRECT + GOOD.replace("a".repeat(80), "a".repeat(470)),
                REDIRECT + GOOD.replace("code=c", "code=+c"), REDIRECT + GOOD.replace("code=c", "code=c%07"),
                REDIRECT + GOOD.replace("code=c", "code=" + "c".repeat(4097)), REDIRECT + GOOD.replace("code=c", "code="),
                REDIRECT + GOOD.replace("code=c", "code=%zz"), REDIRECT + GOOD + "&state=" + STATE,
                REDIRECT + GOOD + "&%73tate=" + STATE, REDIRECT + GOOD + "&", REDIRECT + "=x&" + GOOD,
                REDIRECT + GOOD.replace("code=c", "code")})
            assertThrows(url, IllegalArgumentException.class, () -> OidcCallbacks.parseCallback(url));
    }

    @Test
    public void statesMatchOnlyWhenEqual() {
        // Only equal content matches; a different first character, an extra character or a null
        // argument all give false.
        assertTrue(OidcCallbacks.constantTimeEquals(STATE, "s".repeat(43)));
        assertFalse(OidcCallbacks.constantTimeEquals(STATE, "t" + STATE.substring(1)));
        assertFalse(OidcCallbacks.constantTimeEquals(STATE, STATE + "s"));
        assertFalse(OidcCallbacks.constantTimeEquals(null, STATE));
    }
}
