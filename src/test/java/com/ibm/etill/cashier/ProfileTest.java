/*
 * Loads Cashier profiles and checks the parameters read from the shipped one and the validation of
 * command names in made-up ones. profile() writes the XML into a fresh temporary directory beside
 * a copy of the shipped Profile.dtd, so the DOCTYPE's relative SYSTEM id resolves there.
 */
package com.ibm.etill.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The Cashier's profiles: the shipped one is valid against the shipped Profile.dtd; a Command is
 * named by a Payment API command (CommandConstants) and numbered by its place there.
 */
public class ProfileTest {

    private static File profile(String xml) throws Exception {
        File dir = Files.createTempDirectory("profile").toFile();
        try (InputStream in = ProfileTest.class.getResourceAsStream("/cashier/Profile.dtd")) {
            Files.copy(in, new File(dir, "Profile.dtd").toPath());
        }
        File f = new File(dir, "p.profile");
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<!DOCTYPE Profile SYSTEM \"Profile.dtd\">\n" + xml).getBytes("UTF-8"));
        return f;
    }

    @Test
    public void shippedProfile() throws Exception {
        Profile p = new Profile(new File(ProfileTest.class.getResource("/cashier/OfflineCard.profile").toURI()));
        assertFalse(p.doesProfileUseWallet());
        assertFalse(p.containsPMConfiguration());
        // The index CommandConstants.commands.length is one past the last Payment API command; the
        // shipped profile has nine character-text parameters there, the third holding {amount} and
        // the eighth marked sensitive.
        Parameter[] text = p.getParametersByCommandAndSource(CommandConstants.commands.length, Parameter.CHARACTERTEXT);
        assertEquals(9, text.length);
        assertEquals("{amount}", text[2].getValue());
        assertTrue(text[7].isSensitive());
        // No database-sourced parameters gives null rather than an empty array.
        assertNull(p.getParametersByCommandAndSource(CommandConstants.commands.length, Parameter.DATABASE));
    }

    @Test
    public void commandsAreNamedAsThePaymentApi() throws Exception {
        Profile p = new Profile(profile("<Profile><Command name=\"DEPOSIT\"><Parameter name=\"AMOUNT\">"
                + "<CharacterText>{amount}</CharacterText></Parameter></Command></Profile>"));
        // DEPOSIT's number is its place in CommandConstants, here 5, and its parameters are looked
        // up under that number.
        assertEquals("DEPOSIT", p.getCommandName(5));
        assertEquals("AMOUNT", p.getParametersByCommandAndSource(5, Parameter.CHARACTERTEXT)[0].getName());
        try {
            // Names must match the Payment API exactly: the mixed-case "Deposit" is rejected, and
            // the message quotes it.
            new Profile(profile("<Profile><Command name=\"Deposit\"/></Profile>"));
            fail();
        } catch (ProfileException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid 'name' attribute of 'Deposit'"));
        }
    }
}
