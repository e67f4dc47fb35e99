/* Template compiler: template source text -> the JSON TemplateData parses.
 * Output: [[rows...],[validations...],[settings...]] or "Syntax error: line N: ...". */
#include <jni.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *p; size_t n, cap; int oom; } Buf;
typedef struct { const char *s; int n, q; } Span;    /* q: quoted value, "" stands for " */
typedef struct { const char *s; int n, line; } Name;

typedef struct {
    Buf rows, vals, sets;
    Name *decl, *ref;
    int ndecl, nref, line;
    char err[200];
} Ctx;

enum { LIST = 1, SEPARATOR = 5 };   /* indexes into types */
static const char *types[] = { "Number", "List", "Table", "Date", "String", "Separator",
                               "Equation", "AmortTable", "Graph" };
static const char *modes[] = { "Real", "Fraction", "Complex", "Integer", "Measurement",
                               "Science", "Engineering" };
/* the first NVAL attributes take ":value" */
enum { DEFAULT, ITEMS, MODE, DECIMALS, COLUMNS, CHAIN, NVAL = CHAIN + 1,
       READONLY = NVAL, HIDDEN, NOCLEAR, NOEMAIL, NOBUTTON, NATTR };
static const char *attrs[] = { "default", "items", "mode", "decimals", "columns", "chain",
                               "readonly", "hidden", "noclear", "noemail", "nobutton" };
static const char *settings[] = { "degrees", "radians", "calActual", "cal30360",
                                  "calActual360", "calActual365", "useUnits" };
#define COUNT(a) (int)(sizeof(a) / sizeof(*(a)))

static void put(Buf *b, const char *s, size_t n)
{
    if (b->n + n >= b->cap) {
        size_t cap = (b->n + n) * 2 + 64;
        char *p = realloc(b->p, cap);
        if (!p) { b->oom = 1; return; }
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

/* Short formatted text only (under 256 bytes). */
static void putf(Buf *b, const char *fmt, ...)
{
    char t[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(t, sizeof t, fmt, ap);
    va_end(ap);
    put(b, t, n);
}

/* Appends s as a JSON string; tilde also encodes what Template.restoreUnsafeJsonChars decodes. */
static void str(Buf *b, Span s, int tilde)
{
    put(b, "\"", 1);
    for (int i = 0; i < s.n; i++) {
        unsigned char c = s.s[i];
        if (s.q && c == '"')
            i++;
        if (tilde && c && strchr("\t\n\r\"'/\\~", c))
            putf(b, "~%02X", c);
        else if (c == '"' || c == '\\')
            putf(b, "\\%c", c);
        else if (c < 0x20)
            putf(b, "\\u%04x", c);
        else
            put(b, s.s + i, 1);
    }
    put(b, "\"", 1);
}

static int fail(Ctx *c, const char *fmt, ...)
{
    va_list ap;
    int n = snprintf(c->err, sizeof c->err, "Syntax error: line %d: ", c->line);
    va_start(ap, fmt);
    vsnprintf(c->err + n, sizeof c->err - n, fmt, ap);
    va_end(ap);
    return -1;
}

/* Length of a token to quote in a message: ASCII only, at most 40 bytes. */
static int shown(const char *s, int n)
{
    int i = 0;
    while (i < n && i < 40 && (unsigned char)s[i] < 0x80)
        i++;
    return i;
}

static int blank(const char *p, const char *e) { return p == e || *p == ' ' || *p == '\t'; }

static const char *skip(const char *p, const char *e)
{
    while (p < e && (*p == ' ' || *p == '\t'))
        p++;
    return p;
}

/* End of a word: up to a blank or '='. */
static const char *word(const char *p, const char *e)
{
    while (!blank(p, e) && *p != '=')
        p++;
    return p;
}

static int same(const char *a, int n, const char *b, int m)
{
    if (n != m)
        return 0;
    for (int i = 0; i < n; i++)
        if (tolower((unsigned char)a[i]) != tolower((unsigned char)b[i]))
            return 0;
    return 1;
}

static int find(const char **list, int count, const char *s, int n)
{
    for (int i = 0; i < count; i++)
        if (same(s, n, list[i], strlen(list[i])))
            return i;
    return -1;
}

static int ident(const char *s, int n)
{
    if (n < 1 || !(isalpha((unsigned char)*s) || *s == '_'))
        return 0;
    for (int i = 1; i < n; i++)
        if (!(isalnum((unsigned char)s[i]) || s[i] == '_'))
            return 0;
    return 1;
}

/* Decimal number 0..max, or -1. */
static int num(Span v, int max)
{
    int x = 0;
    for (int i = 0; i < v.n; i++) {
        if (!isdigit((unsigned char)v.s[i]) || (x = x * 10 + v.s[i] - '0') > max)
            return -1;
    }
    return v.n ? x : -1;
}

static void addname(Name *a, int *n, const char *s, int len, int line)
{
    a[*n].s = s;
    a[*n].n = len;
    a[(*n)++].line = line;
}

/* Paired " and balanced () [] {} outside strings. */
static int balanced(Ctx *c, Span f)
{
    int q = 0, d[3] = { 0, 0, 0 }, bad = 0;
    for (int i = 0; i < f.n; i++) {
        char ch = f.s[i];
        const char *o = ch ? strchr("([{", ch) : NULL, *k = ch ? strchr(")]}", ch) : NULL;
        if (ch == '"')
            q = !q;
        else if (!q && o)
            d[o - "([{"]++;
        else if (!q && k && --d[k - ")]}"] < 0)
            bad = 1;
    }
    if (q)
        return fail(c, "unbalanced quotes");
    if (bad || d[0] || d[1] || d[2])
        return fail(c, "unbalanced parentheses");
    return 0;
}

/* Attribute value at *pp: "..." ("" for a quote) or a run up to a blank or '='. */
static int value(const char **pp, const char *e, Span *v)
{
    const char *p = *pp;
    v->q = p < e && *p == '"';
    if (v->q) {
        for (v->s = ++p; p < e && (*p != '"' || (p + 1 < e && p[1] == '"' && ++p)); p++)
            ;
        if (p == e)
            return 0;
        v->n = p++ - v->s;
        if (!blank(p, e) && *p != '=')
            return 0;
    } else {
        v->s = p;
        p = word(p, e);
        if (!(v->n = p - v->s))
            return 0;
    }
    *pp = p;
    return 1;
}

/* List items: name;value pairs, none empty. */
static int items(Ctx *c, Span li)
{
    int count = 0, run = 0;
    for (int i = 0; i <= li.n; i++) {
        if (i < li.n && li.s[i] != ';')
            run++;
        else if (!run)
            return fail(c, "empty list item");
        else {
            count++;
            run = 0;
        }
    }
    return count % 2 ? fail(c, "odd list item count") : 0;
}

/* A row: Label:Type name [attribute...] [= formula] */
static int row(Ctx *c, const char *p, const char *e)
{
    const char *t, *k = p;
    int type = -1;
    for (t = p; (t = memchr(t, ':', e - t)); t++) {
        for (k = t + 1; k < e && isalpha((unsigned char)*k); k++)
            ;
        if ((blank(k, e) || *k == '=') && (type = find(types, COUNT(types), t + 1, k - t - 1)) >= 0)
            break;
    }
    if (type < 0) {
        if (!(t = memchr(p, ':', e - p)))
            return fail(c, "missing :Type");
        for (k = ++t; k < e && isalpha((unsigned char)*k); k++)
            ;
        return fail(c, "unknown type '%.*s'", shown(t, k - t), t);
    }
    Span va = { "", 0, 0 }, la = { p, t - p, 0 }, dv = va, li = { NULL, 0, 0 }, fo = va, ch = va, v;
    int ed = 1, mode = 100, prec = 1, nc = 0, sc = 1, noc = 0, noe = 0, hid = 0;
    while (la.n && blank(la.s + la.n - 1, e))
        la.n--;
    p = k;
    if (type != SEPARATOR) {
        k = word(p = skip(p, e), e);
        if (k == p)
            return fail(c, "missing name");
        if (!ident(p, k - p))
            return fail(c, "bad name '%.*s'", shown(p, k - p), p);
        for (int i = 0; i < c->ndecl; i++)
            if (same(p, k - p, c->decl[i].s, c->decl[i].n))
                return fail(c, "duplicate variable '%.*s'", (int)(k - p), p);
        addname(c->decl, &c->ndecl, p, k - p, c->line);
        va.s = p;
        va.n = k - p;
        p = k;
    }
    while ((p = skip(p, e)) < e && *p != '=') {
        for (k = p; k < e && isalpha((unsigned char)*k); k++)
            ;
        int a = find(attrs, NATTR, p, k - p), colon = k < e && *k == ':';
        if (a < 0 || colon != (a < NVAL) || (!colon && !blank(k, e) && *k != '='))
            return fail(c, "bad attribute '%.*s'", shown(p, word(p, e) - p), p);
        if (colon) {
            t = k + 1;
            if (!value(&t, e, &v))
                return fail(c, "bad value for '%.*s'", (int)(k - p), p);
            k = t;
        }
        switch (a) {
        case DEFAULT: dv = v; break;
        case ITEMS: li = v; break;
        case MODE:
            if ((mode = find(modes, COUNT(modes), v.s, v.n)) < 0)
                return fail(c, "bad mode");
            mode = mode * 100 + 100;
            break;
        case DECIMALS:
            prec = num(v, 10);
            prec = prec >= 0 ? prec + 2 : same(v.s, v.n, "float", 5) ? 1 : same(v.s, v.n, "default", 7) ? 0 : -1;
            if (prec < 0)
                return fail(c, "bad decimals");
            break;
        case COLUMNS:
            if ((nc = num(v, 99)) < 0)
                return fail(c, "bad columns");
            break;
        case CHAIN:
            if (v.q || !ident(v.s, v.n))
                return fail(c, "bad chain");
            ch = v;
            addname(c->ref, &c->nref, v.s, v.n, c->line);
            break;
        case READONLY: ed = 0; break;
        case HIDDEN: hid = 1; break;
        case NOCLEAR: noc = 1; break;
        case NOEMAIL: noe = 1; break;
        case NOBUTTON: sc = 0; break;
        }
        p = k;
    }
    if (p < e) {
        fo.s = skip(p + 1, e);
        if (!(fo.n = e - fo.s))
            return fail(c, "missing formula after '='");
        if (balanced(c, fo))
            return -1;
    }
    if ((type == LIST) != (li.s != NULL))
        return fail(c, type == LIST ? "List needs items" : "items only for List");
    if (li.s && items(c, li))
        return -1;
    if (hid)
        la = (Span){ "const~`^#", 9, 0 };   /* TemplateView hides rows with this label */
    Buf *b = &c->rows;
    put(b, c->rows.n ? ",{\"va\":" : "{\"va\":", c->rows.n ? 7 : 6);
    str(b, va, 0);
    put(b, ",\"la\":", 6);
    str(b, la, 1);
    putf(b, ",\"ed\":%d,\"ct\":\"%s\",\"st\":%d,\"dv\":", ed, types[type], mode + prec);
    str(b, dv, 1);
    put(b, ",\"li\":", 6);
    str(b, li, 1);
    putf(b, ",\"nc\":%d,\"fo\":", nc);
    str(b, fo, 1);
    putf(b, ",\"sc\":%d,\"ch\":", sc);
    str(b, ch, 0);
    putf(b, ",\"noc\":%d,\"noe\":%d}", noc, noe);
    return 0;
}

/* onEnter:first,name,... with at least two names. */
static int onenter(Ctx *c, const char *p, const char *e)
{
    Buf *b = &c->sets;
    int n = 0;
    put(b, c->sets.n ? ",\"onEnter:" : "\"onEnter:", c->sets.n ? 10 : 9);
    for (const char *k; p <= e; p = k + 1, n++) {
        for (k = p; k < e && *k != ','; k++)
            ;
        const char *s = skip(p, k), *x = k;
        while (x > s && blank(x - 1, e))
            x--;
        if (!ident(s, x - s))
            return fail(c, "bad name in onEnter");
        addname(c->ref, &c->nref, s, x - s, c->line);
        put(b, ",", n > 0);
        put(b, s, x - s);
    }
    put(b, "\"", 1);
    return n < 2 ? fail(c, "onEnter needs two or more names") : 0;
}

static int line(Ctx *c, const char *p, const char *e)
{
    p = skip(p, e);
    while (e > p && blank(e - 1, e))
        e--;
    if (p == e || *p == '#')
        return 0;
    if (e - p >= 9 && same(p, 9, "validate:", 9)) {
        Span f = { skip(p + 9, e), 0, 0 };
        if (!(f.n = e - f.s))
            return fail(c, "empty validation");
        if (balanced(c, f))
            return -1;
        if (c->vals.n)
            put(&c->vals, ",", 1);
        str(&c->vals, f, 1);
        return 0;
    }
    if (e - p >= 8 && same(p, 8, "onEnter:", 8))
        return onenter(c, p + 8, e);
    int s = find(settings, COUNT(settings), p, e - p);
    if (s < 0)
        return row(c, p, e);
    putf(&c->sets, c->sets.n ? ",\"%s\"" : "\"%s\"", settings[s]);
    return 0;
}

/* Returns a malloc'd JSON text or syntax error, NULL when out of memory. */
static char *compile(const char *src)
{
    Ctx c;
    size_t len = strlen(src);
    memset(&c, 0, sizeof c);
    c.decl = malloc((len / 2 + 1) * sizeof(Name));
    c.ref = malloc((len / 2 + 1) * sizeof(Name));
    int rc = !c.decl || !c.ref;
    if (!rc && strcmp(src, "DELETED")) {   /* a deleted library row compiles to nothing */
        for (const char *p = src, *e; !rc && *p; p = e + (*e == '\r' && e[1] == '\n') + !!*e) {
            e = p + strcspn(p, "\r\n");
            c.line++;
            rc = line(&c, p, e);
        }
        for (int i = 0; !rc && i < c.nref; i++) {
            int j = 0;
            while (j < c.ndecl && !(c.decl[j].n == c.ref[i].n && !memcmp(c.decl[j].s, c.ref[i].s, c.ref[i].n)))
                j++;
            c.line = c.ref[i].line;
            if (j == c.ndecl)
                rc = fail(&c, "unknown variable '%.*s'", c.ref[i].n, c.ref[i].s);
        }
    }
    Buf b = { NULL, 0, 0, c.rows.oom | c.vals.oom | c.sets.oom };
    if (rc)
        put(&b, c.err, strlen(c.err));
    else {
        put(&b, "[[", 2);
        put(&b, c.rows.p ? c.rows.p : "", c.rows.n);
        put(&b, "],[", 3);
        put(&b, c.vals.p ? c.vals.p : "", c.vals.n);
        put(&b, "],[", 3);
        put(&b, c.sets.p ? c.sets.p : "", c.sets.n);
        put(&b, "]]", 2);
    }
    if (b.oom || !*b.p) {   /* out of memory */
        free(b.p);
        b.p = NULL;
    }
    free(c.rows.p);
    free(c.vals.p);
    free(c.sets.p);
    free(c.decl);
    free(c.ref);
    return b.p;
}

JNIEXPORT jstring JNICALL Java_com_aldabex_powerone_engine_Engine_compile_1template(JNIEnv *env, jobject self, jstring src)
{
    const char *s = src ? (*env)->GetStringUTFChars(env, src, NULL) : NULL;
    char *out = compile(s ? s : "");
    if (s)
        (*env)->ReleaseStringUTFChars(env, src, s);
    jstring r = (*env)->NewStringUTF(env, out ? out : "Syntax error: out of memory");
    free(out);
    return r;
}
