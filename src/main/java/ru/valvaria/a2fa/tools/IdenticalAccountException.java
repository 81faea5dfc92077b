/*
 * Checked exception that only carries a message.
 */
package ru.valvaria.a2fa.tools;

public class IdenticalAccountException extends Exception
{
    public IdenticalAccountException(String s)
    {
        super(s);
    }
}
