/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.ge.med.dragon.rispacs.ps;

public class FilmPrintJobQueueManager
{
}
