/*
 * Collects text from the print overloads into one pending line and writes it out, word-wrapped and
 * ended with the chosen line separator, only when println or close is called. Each print variant
 * appends to the shared currLine buffer. println appends and then calls printCurrLine, which
 * splits the buffer at spaces, writes each piece through the superclass followed by newLine, and
 * then starts a fresh buffer. A width of zero or less turns wrapping off.
 */
package t3.schemaexplorer.documentation;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class WrapPrintWriter extends PrintWriter
{
    /**
     * Text written since the last line end; printCurrLine replaces it with an empty buffer once it
     * has been written.
     */
    protected StringBuffer currLine;
    /**
     * Set once by the constructor to either "\n" or "\r\n", and written after every output line in
     * place of the platform separator.
     */
    protected String newLine;
    protected final int lineWidth;

    public WrapPrintWriter(String fileName, boolean isUnixLF, int lineWidth) throws FileNotFoundException
    {
        super(fileName);
        
        this.currLine = new StringBuffer();
        
        if (isUnixLF)
            this.newLine = "\n";
        else
            this.newLine = "\r\n";
        this.lineWidth = lineWidth;
    }
    public void println(String s)
    {
        currLine.append(s);
        printCurrLine();
    }
    public void println()
    {
        printCurrLine();
    }
    public void print(String s)
    {
        currLine.append(s);
    }
    public void print(char c)
    {
        currLine.append(c);
    }
    public void print(int c)
    {
        currLine.append(c);
    }
    public void print(long c)
    {
        currLine.append(c);
    }
    public void print(double c)
    {
        currLine.append(c);
    }
    public void print(float c)
    {
        currLine.append(c);
    }
    public void print(boolean c)
    {
        currLine.append(c);
    }
    public void print(char[] c)
    {
        currLine.append(c);
    }
    public void print(Object c)
    {
        currLine.append(c);
    }
    // Writes the buffered line, breaking it at spaces so no line exceeds lineWidth
    // (a single word longer than lineWidth is written on its own line).
    public void printCurrLine()
    {
        String s = currLine.toString();
        if (lineWidth > 0)
        {
            int currOffset = 0;
            int sz = s.length();
            // An empty buffer still produces a blank line, so println() on its own writes just
            // newLine.
            if (sz == 0)
            {
                super.print(newLine);
                return;
            }
            while (currOffset < sz)
            {
                int breakOffset = currOffset + lineWidth;
                if (breakOffset >= sz)
                {
                    super.print(s.substring(currOffset));
                    super.print(newLine);
                    break;
                }
                char c = s.charAt(breakOffset);
                // The character just past the width is a space, so exactly lineWidth characters
                // end on a word boundary and are written whole.
                if (c == ' ')
                {
                    super.print(s.substring(currOffset, breakOffset));
                    super.print(newLine);
                    currOffset = moveToNextWord(s, breakOffset);
                }
                else
                {
                    // Scans back for the last space in the window. Example: width 10 on "hello
                    // world again" finds the space at 5, writes "hello", and resumes at 6.
                    int pos = breakOffset;
                    while (pos >= currOffset)
                    {
                        if (s.charAt(pos) == ' ')
                            break;
                        pos--;
                    }
                    // No space in the window means one word exceeds the width, so the output runs
                    // to the next space or to the end.
                    if (pos < currOffset)
                    {
                        int wordEnd = s.indexOf(' ', currOffset);
                        if (wordEnd == -1)
                            wordEnd = sz;
                        super.print(s.substring(currOffset, wordEnd));
                        super.print(newLine);
                        currOffset = moveToNextWord(s, wordEnd);
                    }
                    else
                    {
                        super.print(s.substring(currOffset, pos));
                        super.print(newLine);
                        currOffset = moveToNextWord(s, pos);
                    }
                }
            }
            
        }
        else
        {
            super.print(s);
            super.print(newLine);
        }
        
        currLine = new StringBuffer();
    }
    public void close()
    {
        // Pending text with no println after it is written without a trailing newLine.
        if (currLine.length() > 0)
            super.print(currLine.toString());
        super.close();
    }
    /**
     * Returns the index of the first non-space character at or after offset, or the text length,
     * so spaces at a break are dropped.
     */
    protected int moveToNextWord(String text, int offset)
    {
        while (offset < text.length())
        {
            if (text.charAt(offset) != ' ')
                break;
            offset++;
        }
        return offset;
    }
}
