/*
 * Turns a typed formula into shader expression text and builds a Shader from it. compile maps
 * Unicode operator signs to ASCII, then parse tokenizes with StreamTokenizer, correct rewrites the
 * token list in place, check rejects unknown words, and join concatenates the tokens. The
 * resulting text is formatted into 2D graph or 3D plane vertex and fragment templates from string
 * resources. Null comes back when tokenizing fails, an unknown word is found, or the built Shader
 * does not report ok.
 */
package com.xyz.plot;

import android.content.Context;
import android.util.Log;

import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;

public class Compiler {
    Context context;
    /**
     * Words allowed as functions; check rejects any word that is in neither this list nor
     * variables.
     */
    String[] functions = {"radians", "degrees", "sin", "cos", "tan", "cot", "asin", "acos", "atan", "acot", "pow", "exp", "log", "exp2", "log2", "sqrt", "inversesqrt", "abs", "sign", "floor", "ceil", "fract", "mod", "min", "max", "clamp", "mix", "step", "smoothstep"};
    /**
     * Pairs of alias and replacement at even and odd indexes, applied to whole tokens by correct,
     * e.g. "arcsin" becomes "asin".
     */
    String[] substitution = {"arcsin", "asin", "arccos", "acos", "arctan", "atan", "arccot", "acot", "frc", "fract", "sgn", "sign"};
    /**
     * Pairs of raw text and replacement, applied before tokenizing; the root sign becomes " sqrt "
     * with spaces so "2√x" splits into 2, sqrt, x.
     */
    String[] replace = {"\u00f7", "/", "\u00d7", "*", "\u22c5", "*", "\u2219", "*", "\u221a", " sqrt "};
    String[] variables = {"x", "y", "e", "pi"};

    public Compiler(Context context) {
        this.context = context;
    }

    /**
     * Linear scan with exact, case-sensitive match; lower-casing happens earlier, in the
     * tokenizer.
     */
    boolean in(String word, String[] l) {
        for (String s : l)
            if (s.equals(word))
                return true;
        return false;
    }

    class Token {
        int type;
        String text;

        /**
         * Copies the tokenizer's current token; numbers go through Double.toString, so typed 2 is
         * emitted as the float literal "2.0".
         */
        public Token(StreamTokenizer tok) {
            type = tok.ttype;
            switch (type) {
                case StreamTokenizer.TT_WORD:
                    text = tok.sval;
                    break;
                case StreamTokenizer.TT_NUMBER:
                    text = Double.toString(tok.nval);
                    break;
                default:
                    // Ordinary characters keep their char code in type and become a one-character
                    // string.
                    text = new String(new char[]{(char) type});
                    break;
            }
        }

        @Override
        public String toString() {
            return text;
        }

        public void setString(String value) {
            text = value;
        }

        public boolean isWord() {
            return type == StreamTokenizer.TT_WORD;
        }

        public boolean isNumber() {
            return type == StreamTokenizer.TT_NUMBER;
        }

        public boolean isChar() {
            return !isNumber() && !isWord();
        }

        public boolean isFunction() {
            return isWord() && in(text, functions);
        }

        public boolean isVariable() {
            return isWord() && in(text, variables);
        }
    }

    /**
     * Returns null instead of a list when the tokenizer throws, which parse treats as a failed
     * formula.
     */
    ArrayList<Token> tokenize(String s) {
        StreamTokenizer tok = new StreamTokenizer(new StringReader(s));

        tok.parseNumbers();
        tok.slashSlashComments(false);
        tok.slashStarComments(false);
        // Lower-casing lets "SIN" or "X" match the lists.
        tok.lowerCaseMode(true);
        // '/' must be ordinary so it is division and not a comment start; '-' must be ordinary so
        // "x-1" gives x, -, 1 instead of x and -1.0.
        tok.ordinaryChar('/');
        tok.ordinaryChar('-');

        ArrayList<Token> r = new ArrayList<>();

        try {
            for (int tt = tok.nextToken(); tt != StreamTokenizer.TT_EOF; tt = tok.nextToken())
                r.add(new Token(tok));
        } catch (Exception ex) {
            ex.printStackTrace();
            r = null;
        }

        return r;
    }

    /**
     * Tokenizes a single symbol and keeps its first token, used to insert brackets and '*'.
     */
    Token makeToken(String t) {
        return tokenize(t).get(0);
    }

    boolean check(ArrayList<Token> tok) {
        for (Token t : tok)
            if (t.isWord() && !t.isFunction() && !t.isVariable())
                return false;
        return true;
    }

    /**
     * Rewrites in three passes: aliases, implicit multiplication after numbers, then parentheses
     * around a bare argument after a word.
     */
    void correct(ArrayList<Token> tok) {
        for (int si = 0; si < substitution.length; si += 2)
            for (int ti = 0; ti < tok.size(); ti++)
                if (tok.get(ti).toString().equals(substitution[si]))
                    tok.get(ti).setString(substitution[si + 1]);

        for (int i = 0; i < tok.size() - 1; i++) {
            Token a = tok.get(i);
            Token b = tok.get(i + 1);

            // Number then variable becomes a bracketed product: [2.0, x] turns into [(, 2.0, *, x,
            // )], giving "(2.0*x)"; the inserted '(' moves the number to i+1, so the next step
            // sees it again.
            if (a.isNumber() && b.isVariable()) {
                tok.add(i + 0, makeToken("("));
                tok.add(i + 2, makeToken("*"));
                tok.add(i + 4, makeToken(")"));
            }
            // Number then function gets '*' between them, so "2sin(x)" becomes "2.0*sin(x)".
            if (a.isNumber() && b.isFunction()) {
                tok.add(i + 1, makeToken("*"));
            }
        }
        for (int i = 0; i < tok.size() - 1; i++) {
            Token a = tok.get(i);
            Token b = tok.get(i + 1);

            // A word followed by a number or variable gets that one token bracketed, so "sqrt 2"
            // becomes "sqrt(2.0)"; after an insertion the next pair starts with '(', which is not
            // a word.
            if (a.isWord() && (b.isNumber() || b.isVariable())) {
                tok.add(i + 1, makeToken("("));
                tok.add(i + 3, makeToken(")"));
            }
        }
    }

    /**
     * Tokens are concatenated with no separators.
     */
    String join(ArrayList<Token> l) {
        StringBuilder b = new StringBuilder();
        for (Token s : l)
            b.append(s.toString());
        return b.toString();
    }

    /**
     * Returns null when tokenizing fails or check finds an unknown word; otherwise logs and
     * returns the rewritten text.
     */
    private String parse(String formula) {
        String ret = null;

        ArrayList<Token> tokens = tokenize(formula);
        if (tokens != null) {
            correct(tokens);
            if (check(tokens)) {
                ret = join(tokens);
                Log.i("Formula", ret);
            }
        }

        return ret;
    }

    /**
     * _3d picks the plane templates, otherwise the graph templates; both sources are prefixed with
     * the includevs resource.
     */
    public Shader compile(String formula, boolean _3d) {
        for (int i = 0; i < replace.length; i += 2)
            formula = formula.replace(replace[i], replace[i + 1]);
        formula = parse(formula);

        Shader shader;
        if (formula == null)
            shader = null;
        else {
            if (_3d)
                shader = new Shader(context.getString(R.string.includevs) + String.format(context.getString(R.string.planevs), formula), context.getString(R.string.includevs) + String.format(context.getString(R.string.planefs), formula));
            else
                shader = new Shader(context.getString(R.string.includevs) + String.format(context.getString(R.string.graphvs), formula), context.getString(R.string.includevs) + String.format(context.getString(R.string.graphfs), formula));
            // A Shader that does not report ok is released before null is returned, so the caller
            // never receives a broken program.
            if (!shader.ok()) {
                shader.release();
                shader = null;
            }
        }

        return shader;
    }
}
