package com.landicorp.robert.comm.control;

/**
 * The controller that AudioJackManager and AudioCommAdapter share; it runs CCommController as it
 * is.
 */
public class CCommControllerEx extends CCommController {
}
