/*
 * Stand-in for the usage-measurement library's request handler, the base class of
 * RequestHandlerSe. Nothing calls into it; it sends nothing.
 */
package com.dorrivan;

public class RequestHandlerSe13 {
}
