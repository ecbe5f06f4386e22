/*
 * Describes one logical operator of a search-service query: which of six fixed operator tokens it
 * is, the text a given service uses for it, and whether that service supports it. Each token is a
 * distinct new String object and createQueryOperator compares by identity, so only these constants
 * pass; an equal string made elsewhere is rejected.
 */
package com.jallavan.gemini;

public class SSQueryOperator
{
    public final static Object AND = new String("AND");
    public final static Object OR = new String("OR");
    public final static Object NOT = new String("NOT");
    public final static Object XOR = new String("XOR");
    public final static Object NEAR = new String("NEAR");
    public final static Object QUOTE = new String("QUOTE");
    
    /**
     * The only way to create an instance, since the constructor is private; any other operand
     * throws IllegalArgumentException.
     */
    static public SSQueryOperator createQueryOperator(Object operand, String opStr, boolean supported)
    {
        if (operand == AND ||
            operand == OR ||
            operand == NOT ||
            operand == XOR ||
            operand == NEAR ||
            operand == QUOTE)
        {
            return new SSQueryOperator(operand, opStr, supported);
        }
        else
            throw new IllegalArgumentException("createQueryOperator cannot accept a logical operand other than AND, OR, NOT, XOR, NEAR, or QUOTE.");
    }
    
    private final Object operand;
        
    private final String opStr;
    
    private final boolean supported;
    
    public Object getOperand() { return operand; }
    
    public String getOpString() {return opStr;}
    
    public boolean isSupported() {return supported;}
            
    private SSQueryOperator (Object operand, String opStr, boolean supported)
    {
        this.operand = operand;
        this.opStr = opStr;
        this.supported = supported;
    }
        
}
