/*
 * Declares the static lookup tables that command subclasses fill and then read to describe and
 * check command values. There are two maps from command code to an Object[] entry, and two
 * families of String-to-String maps, the *Names maps and the *Map maps, for the named settings.
 * Nothing here puts entries in them, so they start empty. They hold a subclass's entries only
 * after that subclass's static initialisation has run, which happens the first time the subclass
 * is used.
 */
package com.jaldetor.lib.remote.vendor.wiznet;

import java.util.HashMap;

/**
 * The tables that the module command classes (Wiz2000Command, Wiz510SslCommand) fill in their
 * static blocks: command code to {description, parameter pattern, value names, access}, and the
 * value-name maps their entries point at. The tables are static here, so they are shared by every
 * subclass that fills them.
 */
public class Wiz752CommandBase extends WizCommand {
    /**
     * The fields are static and final, so the references are fixed but the contents are shared by
     * every subclass. When two subclasses put the same command code, the one initialised last
     * wins.
     */
    protected static final HashMap<String, Object[]> commandTable = new HashMap<>();
    protected static final HashMap<String, Object[]> commandMap = new HashMap<>();

    protected static final HashMap<String, String> uartBaudRateNames = new HashMap<>();
    protected static final HashMap<String, String> uartDataBitsNames = new HashMap<>();
    protected static final HashMap<String, String> uartParityNames = new HashMap<>();
    protected static final HashMap<String, String> uartStopBitsNames = new HashMap<>();
    protected static final HashMap<String, String> uartFlowControlNames = new HashMap<>();
    protected static final HashMap<String, String> modbusModeNames = new HashMap<>();
    protected static final HashMap<String, String> tcpAutoMsgNames = new HashMap<>();
    protected static final HashMap<String, String> netOpModeNames = new HashMap<>();
    protected static final HashMap<String, String> ipAllocNames = new HashMap<>();
    protected static final HashMap<String, String> userIoDirNames = new HashMap<>();
    protected static final HashMap<String, String> userIoValueNames = new HashMap<>();
    protected static final HashMap<String, String> statusIoModeNames = new HashMap<>();
    protected static final HashMap<String, String> statusPinNames = new HashMap<>();

    /**
     * A second family of value maps alongside the *Names maps above; which family an entry points
     * at is up to the subclass that fills it.
     */
    protected static final HashMap<String, String> baudRateMap = new HashMap<>();
    protected static final HashMap<String, String> dataBitsMap = new HashMap<>();
    protected static final HashMap<String, String> parityMap = new HashMap<>();
    protected static final HashMap<String, String> stopBitsMap = new HashMap<>();
    protected static final HashMap<String, String> flowControlMap = new HashMap<>();
    protected static final HashMap<String, String> opModeMap = new HashMap<>();
    protected static final HashMap<String, String> ipAllocMap = new HashMap<>();
    protected static final HashMap<String, String> userIoDirMap = new HashMap<>();
    protected static final HashMap<String, String> userIoValMap = new HashMap<>();
    protected static final HashMap<String, String> statusIoModeMap = new HashMap<>();
    protected static final HashMap<String, String> statusIoStateMap = new HashMap<>();
}
