/*
 * Checks the screen state machine read from /matrix.txt: for every listed state and message, the
 * machine must accept the message and move to the expected state. Each case starts from a fresh
 * machine driven to its state along a fixed route of messages, so earlier cases leave nothing
 * behind.
 */
package de.bb.handy.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class StateMachineTest {

    /** Each screen state and the messages that lead there from the start state. */
    private static final String[][] ROUTES = {
        {"splash"},
        {"menu", "EXIT"},
        {"lobby", "EXIT", "Kampfplatz"},
        {"portrait", "EXIT", "Monsterdetails"},
        {"fight", "EXIT", "Monsterdetails", "FIGHT"},
        {"weaponmenu", "EXIT", "Waffen"},
        {"ruestungmenu", "EXIT", "R\u00fcstungen"},
        {"upgrade", "EXIT", "Artefakte"},
        {"dealer", "EXIT", "H\u00e4ndler"},
        {"options", "EXIT", "Optionen"},
    };

    /** State, a message its screen passes to setMessage, the state it must lead to. */
    private static final String[][] TRANSITIONS = {
        {"splash", "EXIT", "menu"},
        {"menu", "Kampfplatz", "lobby"},
        {"menu", "Monsterdetails", "portrait"},
        {"menu", "Waffen", "weaponmenu"},
        {"menu", "R\u00fcstungen", "ruestungmenu"},
        {"menu", "Artefakte", "upgrade"},
        {"menu", "H\u00e4ndler", "dealer"},
        {"menu", "Optionen", "options"},
        {"menu", "Beenden", "exit"},
        {"menu", "OPPONENT", "portrait"},
        {"lobby", "EXIT", "menu"},
        {"lobby", "OPPONENT", "portrait"},
        {"lobby", "EXITGAME", "exit"},
        {"lobby", "error", "menu"},
        {"portrait", "EXIT", "menu"},
        {"portrait", "EXITLOBBY", "lobby"},
        {"portrait", "FIGHT", "fight"},
        {"portrait", "error", "menu"},
        {"fight", "EXIT", "portrait"},
        {"fight", "EXITWAFFE", "weaponmenu"},
        {"fight", "EXITRUESTUNG", "ruestungmenu"},
        {"fight", "OPPONENT", "portrait"},
        {"fight", "error", "menu"},
        {"weaponmenu", "EXIT", "menu"},
        {"weaponmenu", "error", "menu"},
        {"ruestungmenu", "EXIT", "menu"},
        {"ruestungmenu", "error", "menu"},
        {"upgrade", "EXIT", "menu"},
        {"upgrade", "WAFFEN", "weaponmenu"},
        {"upgrade", "RUESTUNG", "ruestungmenu"},
        {"upgrade", "error", "menu"},
        {"dealer", "EXIT", "menu"},
        {"dealer", "EXITGAME", "exit"},
        {"dealer", "error", "menu"},
        {"options", "EXIT", "menu"},
        {"options", "EXITGAME", "exit"},
        {"options", "error", "menu"},
    };

    /**
     * Builds a machine from /matrix.txt and replays the route to the given state, asserting that
     * each message is accepted. A state with no messages, splash, is the one the machine starts
     * in.
     */
    private static StateMachine at(String state) throws IOException {
        StateMachine machine = new StateMachine("/matrix.txt");
        for (String[] route : ROUTES) {
            if (route[0].equals(state)) {
                for (int i = 1; i < route.length; i++) {
                    // The message is the assertion's text, so a failing route names the message it
                    // stopped at.
                    assertTrue(route[i], machine.transition(route[i]));
                }
            }
        }
        // Confirms the route really ended in the wanted state before the caller tests transitions
        // from it.
        assertEquals(state, machine.takeState());
        return machine;
    }

    @Test
    public void everyScreenMessageLeadsToItsState() throws IOException {
        for (String[] t : TRANSITIONS) {
            // A new machine is built for each entry, because a transition changes the machine's
            // state.
            StateMachine machine = at(t[0]);
            // A false return means the message is not wired for that state; the failure text names
            // both.
            assertTrue(t[0] + " " + t[1], machine.transition(t[1]));
            assertEquals(t[0] + " " + t[1], t[2], machine.takeState());
        }
    }

    @Test
    public void exitStopsTheMachine() throws IOException {
        StateMachine machine = at("menu");
        // At menu the machine is still running.
        assertTrue(machine.running);
        // Beenden leads from menu to exit, which must clear running.
        machine.transition("Beenden");
        assertFalse(machine.running);
    }
}
