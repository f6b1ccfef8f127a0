/*
 * libliterary: the text engine behind DataManager's native methods.
 *
 * Book file (.ebk): UTF-16LE text, a leading BOM (U+FEFF) skipped; works are separated by a form
 * feed (U+000C) that is dropped on load. In the text, CR LF ends a paragraph, U+3000 is a space
 * that justification skips, and these codes take no width and are never split across rows:
 *   </T>  title block on/off (rows start 100 px in, not justified)
 *   </C>  centre the rest of the paragraph      </R>  right-align the row
 *   </Fnn> font nn                              </Pnn> picture nn (help only)
 *
 * Help (LHelp.ldx, LHelp.lat): .ldx is a table of little-endian 32-bit (offset, length) pairs
 * into .lat; entry 0 is the help text (as a book, one work), entry n is picture n (a JPEG).
 *
 * A "code position" is an index into the loaded text. ordertext lays a document out in rows and
 * pages; the page functions answer for the document that ordertext laid out last. Reading aloud
 * takes the book's text a sentence or paragraph at a time (getvoicetext), codes left out.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_ROWLEN	127		/* characters of a row (a byte carries it) */
#define TITLE_INDENT	100		/* rows of a </T> block start this far in */
#define TEXT_VMARGIN	25		/* DataManager.TextVMargin */
#define PIC_GAP		30		/* Help.PaintHelpView draws a picture this much lower */
#define MAX_FONTSIZE	38		/* the largest of DataManager.FontSize */

#define R_PARA		1		/* the row begins a paragraph */
#define R_TITLE		2		/* the row begins inside a </T> block */
#define R_NOJUST	4		/* the row is not justified */

typedef struct {
	int pos;			/* code position of its first character */
	short len;			/* characters, codes included */
	short width;			/* width in pixels, codes left out */
	unsigned char height;
	unsigned char flags;
	unsigned char font;		/* font code in force where it begins */
} ROW;

typedef struct {
	jchar *text;
	int len;
	int *works;			/* code position where each work begins */
	int nworks;
	ROW *rows;
	int nrows, maxrows;
	int *pages;			/* first row of each page */
	int npages, maxpages;
	int *picH;			/* help: height of picture n as stored */
	int npics;
	int help;
	int size, width, height;	/* the last layout's parameters */
} DOC;

typedef struct {
	int font, title, centre;
} STATE;

static short g_FontW[2][96];		/* advance of 0x20..0x7E at g_FontH, face 0 Chongbong, 1 Gothic */
static int g_FontH = 256;
static DOC g_Book, g_Help;
static DOC *g_Cur = &g_Book;

/* ---------------------------------------------------------------------------------------------- */

static int codelen(const DOC *d, int i)
{
	const jchar *t = d->text;

	if (i + 3 >= d->len || t[i] != '<' || t[i + 1] != '/')
		return 0;
	switch (t[i + 2]) {
	case 'T': case 'C': case 'R':
		return t[i + 3] == '>' ? 4 : 0;
	case 'F': case 'P':
		return i + 5 < d->len && t[i + 5] == '>' ? 6 : 0;
	}
	return 0;
}

static int codenum(const DOC *d, int i)
{
	return (d->text[i + 3] - '0') * 10 + (d->text[i + 4] - '0');
}

static int fontsize(const DOC *d, int font)
{
	int s = d->size;

	if (d->help) {
		if (font == 1 && s + 6 <= MAX_FONTSIZE)
			return s + 6;
		if (font == 2 && s + 3 <= MAX_FONTSIZE)
			return s + 3;
		return s;
	}
	switch (font) {
	case 1: return s + 10;
	case 2: return s + 7;
	case 3: return s + 4;
	case 4: return s + 13;
	case 5: return s + 2;
	}
	return s;
}

static int fontface(const DOC *d, int font)
{
	return d->help ? font == 1 : font == 5;
}

static int charwidth(const DOC *d, jchar c, int font)
{
	int s = fontsize(d, font);

	if (c >= 0x20 && c < 0x7F)
		return (g_FontW[fontface(d, font)][c - 0x20] * s + g_FontH - 1) / g_FontH;
	return s;
}

static int lineheight(int size)
{
	return size + size / 2;
}

static int isparaend(const DOC *d, int i)
{
	return d->text[i] == '\r' && i + 1 < d->len && d->text[i + 1] == '\n';
}

static void applycode(const DOC *d, int i, STATE *st)
{
	switch (d->text[i + 2]) {
	case 'T': st->title = !st->title; break;
	case 'C': st->centre = 1; break;
	case 'F': st->font = codenum(d, i); break;
	}
}

static int isworkstart(const DOC *d, int pos)
{
	int w;

	for (w = 1; w < d->nworks; w++)
		if (d->works[w] == pos)
			return 1;
	return 0;
}

/* Where the row that starts at pos ends, with at most avail pixels of characters */
static int rowend(const DOC *d, int pos, STATE st, int avail)
{
	int i = pos, n = 0, w = 0, vis = 0, lastVis = pos, lastSpace = -1, c;

	while (i < d->len) {
		if (i > pos && isworkstart(d, i))
			return i;
		if ((c = codelen(d, i)) > 0) {
			if (n + c > MAX_ROWLEN)
				break;
			if (d->text[i + 2] == 'T' && !st.title)
				avail -= TITLE_INDENT;
			applycode(d, i, &st);
			i += c; n += c;
			continue;
		}
		if (isparaend(d, i))
			return n + 2 > MAX_ROWLEN ? i : i + 2;
		c = charwidth(d, d->text[i], st.font);
		if (n + 1 > MAX_ROWLEN || (vis > 0 && w + c > avail))
			break;
		w += c; i++; n++; vis++;
		lastVis = i;
		if (vis > 1 && (d->text[i - 1] == ' ' || d->text[i - 1] == 0x3000))
			lastSpace = i;
	}
	if (i >= d->len)
		return d->len;
	return lastSpace > pos ? lastSpace : (lastVis > pos ? lastVis : i);
}

/* Measures the row pos..end and moves st past it */
static void measurerow(const DOC *d, ROW *r, int end, STATE *st)
{
	int i = r->pos, c, maxs = 0, nojust = st->title || st->centre;

	r->width = 0;
	r->len = (short)(end - r->pos);
	while (i < end) {
		if ((c = codelen(d, i)) > 0) {
			if (d->text[i + 2] != 'F')
				nojust = 1;
			applycode(d, i, st);
			i += c;
			continue;
		}
		if (isparaend(d, i)) {
			st->centre = 0;
			nojust = 1;
			i += 2;
			continue;
		}
		r->width += charwidth(d, d->text[i], st->font);
		if (fontsize(d, st->font) > maxs)
			maxs = fontsize(d, st->font);
		i++;
	}
	if (maxs == 0)
		maxs = fontsize(d, st->font);
	r->height = (unsigned char)lineheight(maxs);
	if (nojust)
		r->flags |= R_NOJUST;
}

/* The room a help row takes beyond its own height: its picture, drawn PIC_GAP lower */
static int picroom(const DOC *d, const ROW *r)
{
	int i, n, room = 0;

	if (!d->help)
		return 0;
	for (i = r->pos; i < r->pos + r->len; i++)
		if (codelen(d, i) == 6 && d->text[i + 2] == 'P') {
			n = codenum(d, i);
			if (n < d->npics)
				room += PIC_GAP + d->picH[n] * (d->height + TEXT_VMARGIN * 3) / 712;
		}
	return room;
}

static ROW *newrow(DOC *d)
{
	if (d->nrows == d->maxrows) {
		d->maxrows = d->maxrows ? d->maxrows * 2 : 1024;
		d->rows = realloc(d->rows, d->maxrows * sizeof(ROW));
	}
	memset(&d->rows[d->nrows], 0, sizeof(ROW));
	return &d->rows[d->nrows++];
}

static void newpage(DOC *d, int row)
{
	if (d->npages == d->maxpages) {
		d->maxpages = d->maxpages ? d->maxpages * 2 : 256;
		d->pages = realloc(d->pages, d->maxpages * sizeof(int));
	}
	d->pages[d->npages++] = row;
}

/* Zero-length rows that fill the rest of the page, so that the painter stops there */
static void fillpage(DOC *d, int pos, int room)
{
	while (room > 0) {
		ROW *r = newrow(d);
		r->pos = pos;
		r->height = (unsigned char)(room > MAX_ROWLEN ? MAX_ROWLEN : room);
		r->flags = R_NOJUST;
		room -= r->height;
	}
}

static void layout(DOC *d, int width, int height, int size)
{
	STATE st = { 0, 0, 0 };
	int pos = 0, used = 0, para = 1, avail, end, h, pic;
	ROW *r;

	d->nrows = d->npages = 0;
	d->size = size; d->width = width; d->height = height;
	while (pos < d->len) {
		if (isworkstart(d, pos)) {
			fillpage(d, pos, height - used);
			used = height + 1;
			memset(&st, 0, sizeof(st));
			para = 1;
		}
		r = newrow(d);
		r->pos = pos;
		r->font = (unsigned char)st.font;
		r->flags = (para ? R_PARA : 0) | (st.title ? R_TITLE : 0);
		avail = width;
		if (st.title)
			avail -= TITLE_INDENT;
		else if (para)
			avail -= 2 * charwidth(d, ' ', st.font);
		end = rowend(d, pos, st, avail);
		measurerow(d, r, end, &st);
		para = end - 2 >= pos && isparaend(d, end - 2);
		pic = picroom(d, r);
		h = r->height;
		if (d->nrows == 1 || (d->help ? (used + h >= height || (pic && used + pic >= height))
						   : used + h > height)) {
			newpage(d, d->nrows - 1);
			used = 0;
		}
		used += h + pic;
		pos = end;
	}
	if (d->npages == 0)
		newpage(d, 0);
}

static int clamppage(int page)
{
	if (page > g_Cur->npages)
		page = g_Cur->npages;
	return page < 1 ? 1 : page;
}

static int pagepos(int page)
{
	if (page > g_Cur->npages)
		return g_Cur->len;
	return g_Cur->rows && g_Cur->nrows ? g_Cur->rows[g_Cur->pages[clamppage(page) - 1]].pos : 0;
}

static void freedoc(DOC *d)
{
	free(d->text); free(d->works); free(d->rows); free(d->pages); free(d->picH);
	memset(d, 0, sizeof(DOC));
}

/* UTF-16LE bytes to the document's text: BOM skipped, form feeds dropped as work separators */
static void settext(DOC *d, const unsigned char *b, long n)
{
	long i;
	jchar c;

	d->text = malloc((n / 2 + 1) * sizeof(jchar));
	d->works = malloc((n / 2 + 1) * sizeof(int));
	d->len = 0;
	d->works[0] = 0;
	d->nworks = 1;
	for (i = 0; i + 1 < n; i += 2) {
		c = (jchar)(b[i] | b[i + 1] << 8);
		if (c == 0xFEFF && d->len == 0)
			continue;
		if (c == 0x000C)
			d->works[d->nworks++] = d->len;
		else
			d->text[d->len++] = c;
	}
}

static unsigned char *readfile(const char *path, long off, long len, long *size)
{
	FILE *f = fopen(path, "rb");
	unsigned char *b = NULL;

	if (f == NULL)
		return NULL;
	if (len < 0) {
		fseek(f, 0, SEEK_END);
		len = ftell(f);
	}
	fseek(f, off, SEEK_SET);
	b = malloc(len + 1);
	*size = (long)fread(b, 1, len, f);
	fclose(f);
	return b;
}

/* Entry n of the help files: the text (0) or a picture */
static unsigned char *helpentry(const char *index, const char *data, int n, long *size)
{
	long isize;
	unsigned char *ix = readfile(index, 0, -1, &isize), *b = NULL;

	if (ix != NULL && (long)(n + 1) * 8 <= isize) {
		unsigned char *p = ix + n * 8;
		long off = p[0] | p[1] << 8 | p[2] << 16 | (long)p[3] << 24;
		long len = p[4] | p[5] << 8 | p[6] << 16 | (long)p[7] << 24;
		b = readfile(data, off, len, size);
	}
	free(ix);
	return b;
}

/* The height of a JPEG, read from its start-of-frame marker */
static int jpegheight(const unsigned char *b, long n)
{
	long i = 2;

	while (i + 8 < n && b[i] == 0xFF) {
		int m = b[i + 1], len = b[i + 2] << 8 | b[i + 3];
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)
			return b[i + 5] << 8 | b[i + 6];
		i += 2 + len;
	}
	return 0;
}

/* ---------------------------------------------------------------------------------------------- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_talridex_nnmc_literary_DataManager_##name

JNI(void, setfontmetricsinfo)(JNIEnv *env, jclass cls, jint index, jshortArray widths, jshort height)
{
	(*env)->GetShortArrayRegion(env, widths, 0, 95, g_FontW[index & 1]);
	g_FontH = height;
}

JNI(jint, loadmytext)(JNIEnv *env, jclass cls, jstring path, jint work)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	long n = 0;
	unsigned char *b = readfile(p, 0, -1, &n);

	(*env)->ReleaseStringUTFChars(env, path, p);
	freedoc(&g_Book);
	settext(&g_Book, b, b ? n : 0);
	free(b);
	return work >= 0 && work < g_Book.nworks ? g_Book.works[work] : 0;
}

JNI(jint, loadhelp)(JNIEnv *env, jclass cls, jstring index, jstring data)
{
	const char *ix = (*env)->GetStringUTFChars(env, index, NULL);
	const char *dt = (*env)->GetStringUTFChars(env, data, NULL);
	long n = 0;
	unsigned char *b = helpentry(ix, dt, 0, &n);

	freedoc(&g_Help);
	g_Help.help = 1;
	settext(&g_Help, b, b ? n : 0);
	free(b);
	g_Help.picH = calloc(100, sizeof(int));
	for (g_Help.npics = 1; g_Help.npics < 100 && (b = helpentry(ix, dt, g_Help.npics, &n)) != NULL; g_Help.npics++) {
		g_Help.picH[g_Help.npics] = jpegheight(b, n);
		free(b);
	}
	(*env)->ReleaseStringUTFChars(env, index, ix);
	(*env)->ReleaseStringUTFChars(env, data, dt);
	return g_Help.len;
}

JNI(jbyteArray, loadjpg)(JNIEnv *env, jclass cls, jshort pic, jstring index, jstring data, jintArray size)
{
	const char *ix = (*env)->GetStringUTFChars(env, index, NULL);
	const char *dt = (*env)->GetStringUTFChars(env, data, NULL);
	long n = 0;
	unsigned char *b = helpentry(ix, dt, pic, &n);
	jint len = b ? (jint)n : 0;
	jbyteArray a = (*env)->NewByteArray(env, len);

	(*env)->ReleaseStringUTFChars(env, index, ix);
	(*env)->ReleaseStringUTFChars(env, data, dt);
	(*env)->SetByteArrayRegion(env, a, 0, len, (jbyte *)b);
	(*env)->SetIntArrayRegion(env, size, 0, 1, &len);
	free(b);
	return a;
}

JNI(void, freememory)(JNIEnv *env, jclass cls)
{
	freedoc(&g_Book);
}

JNI(void, freehelp)(JNIEnv *env, jclass cls)
{
	freedoc(&g_Help);
}

JNI(jint, ordertext)(JNIEnv *env, jclass cls, jshort width, jshort height, jint size, jboolean help, jshortArray pages)
{
	jshort np;

	g_Cur = help ? &g_Help : &g_Book;
	layout(g_Cur, width, height, size);
	np = (jshort)g_Cur->npages;
	(*env)->SetShortArrayRegion(env, pages, 0, 1, &np);
	return g_Cur->nrows;
}

static jcharArray rowchars(JNIEnv *env, const DOC *d, int row)
{
	int len = row >= 0 && row < d->nrows ? d->rows[row].len : 0;
	jcharArray a = (*env)->NewCharArray(env, len + 1);
	jchar zero = 0;

	if (len > 0)
		(*env)->SetCharArrayRegion(env, a, 0, len, d->text + d->rows[row].pos);
	(*env)->SetCharArrayRegion(env, a, len, 1, &zero);
	return a;
}

JNI(jcharArray, exportrow)(JNIEnv *env, jclass cls, jshortArray width, jbyteArray len, jbyteArray height, jint row, jboolean help)
{
	const DOC *d = help ? &g_Help : &g_Book;
	jshort w = 0;
	jbyte l = 0, h = 0;

	if (row >= 0 && row < d->nrows) {
		w = d->rows[row].width;
		l = (jbyte)d->rows[row].len;
		h = (jbyte)d->rows[row].height;
	}
	(*env)->SetShortArrayRegion(env, width, 0, 1, &w);
	(*env)->SetByteArrayRegion(env, len, 0, 1, &l);
	(*env)->SetByteArrayRegion(env, height, 0, 1, &h);
	return rowchars(env, d, row);
}

JNI(jint, calcrowjustify)(JNIEnv *env, jclass cls, jint row, jshort width, jshortArray common, jshortArray remain, jboolean help)
{
	const DOC *d = help ? &g_Help : &g_Book;
	jshort jc = 0, jr = 0;
	int i, c, n = 0;

	if (row >= 0 && row < d->nrows && !(d->rows[row].flags & R_NOJUST)) {
		const ROW *r = &d->rows[row];
		for (i = r->pos; i < r->pos + r->len; i++) {
			if ((c = codelen(d, i)) > 0)
				i += c - 1;
			else if (d->text[i] != 0x3000)
				n++;
		}
		/* the spread goes after every counted character but the last */
		if (n > 1 && width > r->width) {
			jc = (jshort)((width - r->width) / (n - 1));
			jr = (jshort)((width - r->width) % (n - 1));
		}
	}
	(*env)->SetShortArrayRegion(env, common, 0, 1, &jc);
	(*env)->SetShortArrayRegion(env, remain, 0, 1, &jr);
	return 0;
}

JNI(jint, getrowfrompage)(JNIEnv *env, jclass cls, jshort page, jintArray font, jbooleanArray indent)
{
	int row = g_Cur->nrows ? g_Cur->pages[clamppage(page) - 1] : 0;
	jint f = 0;
	jboolean ind[2] = { JNI_TRUE, JNI_FALSE };

	if (row < g_Cur->nrows) {
		f = g_Cur->rows[row].font;
		ind[0] = (g_Cur->rows[row].flags & R_PARA) != 0;
		ind[1] = (g_Cur->rows[row].flags & R_TITLE) != 0;
	}
	(*env)->SetIntArrayRegion(env, font, 0, 1, &f);
	(*env)->SetBooleanArrayRegion(env, indent, 0, 2, ind);
	return row;
}

JNI(jint, getposfrompage)(JNIEnv *env, jclass cls, jshort page)
{
	return pagepos(clamppage(page));
}

JNI(jshort, getpagefrompos)(JNIEnv *env, jclass cls, jint pos)
{
	int lo = 1, hi = g_Cur->npages, mid;

	while (lo < hi) {
		mid = (lo + hi + 1) / 2;
		if (pagepos(mid) <= pos)
			lo = mid;
		else
			hi = mid - 1;
	}
	return (jshort)lo;
}

JNI(jint, getnextpagecodepos)(JNIEnv *env, jclass cls, jshort page, jbyteArray add)
{
	int pos = pagepos(page + 1), i = pos, c;
	jbyte n = 0;

	while (i < g_Cur->len && (c = codelen(g_Cur, i)) > 0) {
		i += c;
		n += 2 * c;
	}
	(*env)->SetByteArrayRegion(env, add, 0, 1, &n);
	return pos;
}

JNI(jcharArray, exportrowbypt)(JNIEnv *env, jclass cls, jshort page, jshort y, jintArray rowpos)
{
	int first = g_Book.nrows ? g_Book.pages[clamppage(page) - 1] : 0, row = first, top = 0;
	jint pos[3];

	while (row + 1 < g_Book.nrows && top + g_Book.rows[row].height <= y
	       && (page >= g_Book.npages || row + 1 < g_Book.pages[page])) {
		top += g_Book.rows[row].height;
		row++;
	}
	pos[0] = row - first;
	pos[1] = row < g_Book.nrows ? g_Book.rows[row].height : 0;
	pos[2] = top;
	(*env)->SetIntArrayRegion(env, rowpos, 0, 3, pos);
	return rowchars(env, &g_Book, row);
}

static int isspoken(jchar c)
{
	return (c >= '0' && c <= '9') || ((c | 0x20) >= 'a' && (c | 0x20) <= 'z') || (c > 0x7F && c != 0x3000 && c != 0xFEFF);
}

static int issentenceend(jchar c)
{
	return c == '.' || c == '!' || c == '?' || c == 0x3002;
}

JNI(jcharArray, getvoicetext)(JNIEnv *env, jclass cls, jint pos, jintArray length)
{
	const DOC *d = &g_Book;
	jint i = pos, n = 0, speak = 0, c;
	jchar *buf;
	jcharArray a = NULL;

	if (pos < 0 || pos >= d->len) {
		i = -1;
		(*env)->SetIntArrayRegion(env, length, 0, 1, &i);
		return NULL;
	}
	buf = malloc((d->len - pos) * sizeof(jchar));
	while (i < d->len && !(i > pos && isworkstart(d, i))) {
		if ((c = codelen(d, i)) > 0) {
			i += c;
			continue;
		}
		if (isparaend(d, i)) {
			i += 2;
			break;
		}
		speak |= isspoken(d->text[i]);
		buf[n++] = d->text[i++];
		if (issentenceend(buf[n - 1])) {
			/* the closing quotes after the sentence go with it */
			while (i < d->len && (d->text[i] == 0x201D || d->text[i] == 0x2019 || d->text[i] == '"'))
				buf[n++] = d->text[i++];
			break;
		}
	}
	if (speak) {
		a = (*env)->NewCharArray(env, n);
		(*env)->SetCharArrayRegion(env, a, 0, n, buf);
	}
	free(buf);
	i -= pos;
	(*env)->SetIntArrayRegion(env, length, 0, 1, &i);
	return a;
}

JNI(jint, getrealcharnums)(JNIEnv *env, jclass cls, jint pos, jint n)
{
	const DOC *d = &g_Book;
	int i = pos, c;

	while (n > 0 && i < d->len) {
		if ((c = codelen(d, i)) > 0)
			i += c;
		else if (isparaend(d, i))
			i += 2;
		else {
			i++;
			n--;
		}
	}
	return i - pos;
}
