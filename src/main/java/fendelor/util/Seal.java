/*
 * Generates a keyed byte stream and XORs it over data in place, replacing the simple pad of
 * SealLight with table-driven mixing. seal_key runs seal_init, which fills the context tables t, s
 * and r through repeated calls of g, a hash-style compression of the key's first 20 bytes with a
 * counter. seal then expands those tables and a counter into 4096 stream bytes in ctx.ks_buf.
 * seal_encrypt reads ks_buf at ks_pos; when the buffer is used up it either recomputes it for the
 * next counter (mRefill true) or wraps back to its start. seal_reset and seal_resynch only set the
 * counter and mark the buffer empty.
 */
package fendelor.util;

public class Seal extends SealLight
{
	public Seal()
	{
	}

	/** rotate 2 right*/
	private static int rot2(int i)
	{
		// Example: rot2(1) moves bit 0 to bit 30, giving 1073741824.
		return (i >>>  2) | (i << 30);
	}

	/** rotate 8 right*/
	private static int rot8(int i)
	{
		return (i >>>  8) | (i << 24);
	}

	/** rotate 9 right*/
	private static int rot9(int i)
	{
		return (i >>>  9) | (i << 23);
	}

	/** rotate 16 right*/
	private static int rot16(int i)
	{
		return (i >>> 16) | (i << 16);
	}

	/** rotate 24 right*/
	private static int rot24(int i)
	{
		return (i >>> 24) | (i << 8);
	}

	/** rotate 27 right*/
	private static int rot27(int i)
	{
		return (i >>> 27) | (i <<  5);
	}

	/**
	 * Dispatches to the fixed rotation helpers; only the amounts 2, 8, 9, 16, 24 and 27 are
	 * accepted, and any other throws RuntimeException.
	 */
	private static int rotXx(int rotNr, int i)
	{
		switch (rotNr)
		{
			case 2: return rot2(i);
			case 8: return rot8(i);
			case 9: return rot9(i);
			case 16: return rot16(i);
			case 24: return rot24(i);
			case 27: return rot27(i);
		}
		throw new RuntimeException("Unkown rotNr! "+rotNr);
	}

	/**
	 * Builds a text table for dbgGetInfo: one line per rotation amount, applied to ten sample
	 * values; e.g. the rotNr 8 line starts with 16777216 because rot8(1) is 1 << 24.
	 */
	private static String dbgTestRot()
	{
		StringBuffer sb=new StringBuffer();
		int rotNrs[]={2,8,9,16,24,27};
		int j1s[]={1,4,8,16,32,64,128,33421,200131245,1934251231};
		for (int i=0;i<rotNrs.length;i++)
		{
			int rotNr=rotNrs[i];
			sb.append("rotNr: "+rotNr+": ");
			for (int j=0;j<j1s.length;j++)
			{
				sb.append(""+rotXx(rotNr,j1s[j])+" ");
			}
			sb.append("\n\r");
		}
		return sb.toString();
	}


	/** Big-endian conversion of the next 4 bytes */
	private static int word(byte[] b, int i)
	{
		// Reads b[i..i+3] with b[i] as the most significant byte; i+3 must lie inside b.
		return (b[i] << 24) | (b[i + 1] << 16) | (b[i + 2] << 8) | b[i + 3];
	}

	/**
	 * Bitwise choice: each result bit comes from c where b has a 1 and from d where b has a 0.
	 */
	private static int f1(int b, int c, int d)
	{
		return (b & c) | (~b & d);
	}

	/**
	 * Bitwise parity of the three words; f4 computes the same value.
	 */
	private static int f2(int b, int c, int d)
	{
		return (b ^ c) ^ d;
	}

	private static int f3(int b, int c, int d)
	{
		// Bitwise majority: a result bit is 1 when at least two of b, c and d have it set.
		return (b & c) | (b & d) | (c & d);
	}

	private static int f4(int b, int c, int d)
	{
		return (b ^ c) ^ d;
	}

	/**
	 * Dispatches to f1..f4 by number; any other number throws RuntimeException.
	 */
	private static int fXx(int fNr, int b, int c, int d)
	{
		switch (fNr)
		{
			case 1: return f1(b,c,d);
			case 2: return f2(b,c,d);
			case 3: return f3(b,c,d);
			case 4: return f4(b,c,d);
		}
		throw new RuntimeException("Unkown fX! "+fNr);
	}

	private static String dbgTestF()
	{
		StringBuffer sb=new StringBuffer();
		int fNrs[]={1,2,3,4};
		int j1s[]={1,4,8,16,32,64,128,33421,200131245,1934251231};
		// Index triples start at 0, 3 and 8 and advance by one per function with wraparound, so f1
		// uses j1s[0], j1s[3], j1s[8], f2 uses 1, 4, 9, f3 uses 2, 5, 0 and f4 uses 3, 6, 1.
		int x=0,y=3,z=8;
		for (int i=0;i<fNrs.length;i++)
		{
			int fNr=fNrs[i];
			sb.append("fNr: "+fNr+": ");
			// Runs once per function, so each function is tested on a single triple.
			for (int j=0;j<1;j++)
			{
				sb.append(""+fXx(fNr,j1s[x],j1s[y],j1s[z])+" ");
				x++;y++;z++;
				if (x>=j1s.length) x=0;
				if (y>=j1s.length) y=0;
				if (z>=j1s.length) z=0;
			}
			sb.append("\n\r");
		}
		return sb.toString();
	}

	/**
	 * g() function -- Run SHA1 transform algorithm on the first 20 bytes of buf
	 * and store the resulting 5 words in in_h
	 *
	 * @param buf
	 *            The input data
	 * @param n
	 *            The counter
	 * @param in_h
	 *            Receives the 5 32-bit result words
	 * @return 0
	 */
	private int g(byte[] buf, int n, int[] in_h)
	{
		int a, b, c, d, e;
		int i;
		int k, t;
		// Schedule words for the 80 steps; only ww[0] depends on the inputs.
		int[] ww = new int[80]; 	// Big endian

		// The five starting state words come from buf[0..19]; a buf shorter than 20 bytes throws
		// ArrayIndexOutOfBoundsException.
		int offset = 0;
		a = word(buf, offset);
		offset += 4;
		b = word(buf, offset);
		offset += 4;
		c = word(buf, offset);
		offset += 4;
		d = word(buf, offset);
		offset += 4;
		e = word(buf, offset);
		offset += 4;

		// The counter n is the only message word; words 1 to 15 are zero.
		ww[0] = n;
		for (i = 1; i < 16; i++)
			ww[i] = 0;

		// Each later word is the XOR of the words 3, 8, 14 and 16 positions back.
		for (i = 16; i < 80; i++)
			ww[i] = (ww[i - 3] ^ ww[i - 8] ^ ww[i - 14] ^ ww[i - 16]);

		// Four phases of 20 steps, each with its own mixing function and fixed constant; every
		// step shifts e, d, c and b down one place (c receiving rot2(b)) and builds a new a from
		// rot27(a).
		for (k = 0; k < 20; k++)
		{
			t = rot27(a) + f1(b, c, d) + e + ww[k] + 0x5A827999;
			e = d;
			d = c;
			c = rot2(b);
			b = a;
			a = t;
		}
		for (k = 20; k < 40; k++)
		{
			t = rot27(a) + f2(b, c, d) + e + ww[k] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = rot2(b);
			b = a;
			a = t;
		}
		for (k = 40; k < 60; k++)
		{
			t = rot27(a) + f3(b, c, d) + e + ww[k] + 0x8F1BBCDC;
			e = d;
			d = c;
			c = rot2(b);
			b = a;
			a = t;
		}
		for (k = 60; k < 80; k++)
		{
			t = rot27(a) + f4(b, c, d) + e + ww[k] + 0xCA62C1D6;
			e = d;
			d = c;
			c = rot2(b);
			b = a;
			a = t;
		}

		// Adds the starting words back in, so the result depends on both the key words and the
		// mixed state; in_h must hold at least 5 ints.
		in_h[0] = word(buf, 0)  + a;
		in_h[1] = word(buf, 4)  + b;
		in_h[2] = word(buf, 8)  + c;
		in_h[3] = word(buf, 12) + d;
		in_h[4] = word(buf, 16) + e;
		// Always 0; the shown callers ignore it.
		return 0;
	}

	/**
	 * The Seal gamma function.
	 *
	 * @param x
	 *            The 20-byte input
	 * @param l
	 *            The counter
	 * @return The 4-byte return
	 */
	private int gamma(byte[] x, int l)
	{
		int[] in_h = new int[5];
		// Each g call yields 5 words, so counter l selects block l / 5 and word l % 5; e.g. l = 7
		// uses block 1, word 2.
		g(x, l / 5, in_h);
		return in_h[l % 5];
	}

    /*
     * seal_init() fills the Seal tables t, s and r from the key.
     */
    private int seal_init(SealCTX c, byte[] buf)
    {
        int a[],i;
		a=new int[5];
        for (i=0;i<510;i+=5)
        {
            g(buf,i/5,c.t);
        }
        // t[510] and t[511] take the first two words of counter 102.
        g(buf,102,a);
        for (i=510;i<512;i++)
        {
            c.t[i]=a[i-510];
        }

        // s[0..3] take words 1 to 4 of counter 819.
        g(buf,819,a);
        for (i=0;i<4;i++)
        {
			c.s[i]=a[i+1];
		}
        for (i=4;i<254;i+=5)
        {
            g(buf,(i+4096)/5,c.s);
        }
        // s[254] and s[255] take words 0 and 1 of counter 870.
        g(buf,870,a);
        for (i=254;i<256;i++)
        {
            c.s[i]=a[i-254];
        }

        // r[0..2] take words 2 to 4 of counter 1638; r[13..15] below take words 0 to 2 of counter
        // 1641.
        g(buf,1638,a);
        for (i=0;i<3;i++)
        {
            c.r[i]=a[i+2];
        }
        for (i=3;i<13;i+=5)
        {
            g(buf,(i+8192)/5,c.r);
        }
		g(buf,1641,a);
        for (i=13;i<16;i++)
        {
            c.r[i]=a[i-13];
        }

        return 0;
    }

    /*
     * Generates 4096 bytes of key stream for counter l into out.
     */
    private int seal(SealCTX c, int l, byte[] out)
    {
        int i,k,a,b,e,p,pos,q;
        int n1,n2,n3,n4;
        int j=0;

        // Four passes of 64 iterations, each writing 16 bytes, fill exactly 4096 bytes (4 * 64 *
        // 16); out must hold that many, and j tracks the write offset.
        for (k=0;k<4;k++)
        {
            // Each pass mixes the counter, rotated by 0, 8, 16 and 24 bits, with its own four r
            // words, so r is read up to index 15.
            a=l^c.r[4*k];
            b=rot8(l)^c.r[4*k+1];
            e=rot16(l)^c.r[4*k+2];
            p=rot24(l)^c.r[4*k+3];

            for (i=0;i<2;i++)
            {
                // Masking with 0x7fc keeps a multiple of 4 up to 2044, so dividing by 4 gives a t
                // index from 0 to 511.
                b+=c.t[(a&0x7fc)/4];
                a=rot9(a);
                e+=c.t[(b&0x7fc)/4];
                b=rot9(b);
                p+=c.t[(e&0x7fc)/4];
                e=rot9(e);
                a+=c.t[(p&0x7fc)/4];
                p=rot9(p);
            }

            // Snapshot of the state after two mixing rounds; these values are added back into a
            // and e after every output block.
            n1=p;
            n2=b;
            n3=a;
            n4=e;

            b+=c.t[(a&0x7fc)/4];
            a=rot9(a);
            e+=c.t[(b&0x7fc)/4];
            b=rot9(b);
            p+=c.t[(e&0x7fc)/4];
            e=rot9(e);
            a+=c.t[(p&0x7fc)/4];
            p=rot9(p);

            // Each iteration runs eight table-driven steps that alternate add and XOR; pos and q
            // chain the table offsets so each lookup depends on the earlier ones.
            for (i=0;i<64;i++)
            {
                pos=a&0x7fc;
                b+=c.t[pos/4];
                a=rot9(a);
                b^=a;
                q=b&0x7fc;
                e^=c.t[q/4];
                b=rot9(b);
                e+=b;
                pos=(pos+e)&0x7fc;
                p+=c.t[pos/4];
                e=rot9(e);
                p^=e;
                q=(q+p)&0x7fc;
                a^=c.t[q/4];
                p=rot9(p);
                a+=p;
                pos=(pos+a)&0x7fc;
                b^=c.t[pos/4];
                a=rot9(a);
                q=(q+b)&0x7fc;
                e+=c.t[q/4];
                b=rot9(b);
                pos=(pos+e)&0x7fc;
                p^=c.t[pos/4];
                e=rot9(e);
                q=(q+p)&0x7fc;
                a+=c.t[q/4];
                p=rot9(p);

					// Emits four words masked with s[4i..4i+3], least significant byte first; with
					// i up to 63, s is read up to index 255.
					IntToByte(b+c.s[4*i+0],j,out); j+=4;
					IntToByte(e^c.s[4*i+1],j,out); j+=4;
					IntToByte(p+c.s[4*i+2],j,out); j+=4;
					IntToByte(a^c.s[4*i+3],j,out); j+=4;

                // Odd iterations add n3 and n4 and even ones add n1 and n2, so consecutive blocks
                // are perturbed differently.
                if ((i&1)!=0)
                {
                    a+=n3;
                    e+=n4;
                }
                else
                {
                    a+=n1;
                    e+=n2;
                }
            }
        }
        return 0;
    }

    private void seal_refill_buffer()
    {
		SealCTX c=ctx;
        // Fills ks_buf for the current counter, then advances the counter so the next refill
        // produces the following 4096 bytes.
        seal(c, c.counter, c.ks_buf);
        c.counter++;
        c.ks_pos = 0;
    }

	/**
	 * Debug text: the rotation and mixing-function tables, followed by the whole context including
	 * the key tables and the buffer as hex.
	 */
	public String dbgGetInfo()
	{
		StringBuffer sb=new StringBuffer();
		sb.append(dbgTestRot()+"\n\r");
		sb.append(dbgTestF()+"\n\r");
		sb.append(ctx.toString()+"\n\r");
		return sb.toString();
	}

    /** Read an integer from a byte array.
     * Byte order:
     * b[0],b[1],b[2],b[3] <--> b0,b1,b2,b3 <--> b0 + (b1 << 8) + (b2 << 16) + (b3 << 24)
     **/
    private static final int ByteToInt(byte b[])
    {
		// Each byte is masked with 0xff before shifting so a negative byte does not spread sign
		// bits; reads only b[0..3].
		return (( (int) b[0] & 0xff) +
				(((int) b[1] & 0xff)<<8)  +
				(((int) b[2] & 0xff)<<16)  +
				(((int) b[3] & 0xff)<<24) );
    }
    /**
     * Writes i into b[offset..offset+3], least significant byte first; for offset 0 it is the
     * inverse of ByteToInt.
     */
    private static final void IntToByte(int i,int offset, byte b[])
    {
		b[offset+0]=(byte)((i) &0xff);
		b[offset+1]=(byte)((i >>  8)&0xff);
		b[offset+2]=(byte)((i >> 16)&0xff);
		b[offset+3]=(byte)((i >> 24)&0xff);
    }


    // ********** PUBLIC ********************************************************************************************************************************
	public static final int ALG_OK=0;
	public static final int ALG_NOTOK=1;

	/**
	 * Used as the length of ks_buf in bytes; a ks_pos at or above it means the buffer is used up.
	 */
	private static final int WORDS_PER_SEAL_CALL=4096;
	/**
	 * All stream state lives in this one context, so each Seal instance carries a single stream
	 * position.
	 */
	private SealCTX ctx=new SealCTX();
	/**
	 * Read by seal_key and seal_encrypt. True recomputes the buffer for the next counter whenever
	 * it runs out; false computes it once in seal_key and then reuses the same 4096 bytes
	 * cyclically. Set it before seal_key.
	 */
	public boolean mRefill=false;


    ////////////////////////////////////////////////////////////////////////////
    // MAIN FUNCTIONS
    ////////////////////////////////////////////////////////////////////////////

    // initialize the cipher with a given key
    // does the actual initialization of the SealCTX structure
    public void seal_key(byte[] buf,int n)
    {
        seal_init(ctx, buf);
		ctx.counter=n;
		ctx.subkeynr=n;
		// Marks the buffer empty. With mRefill true the first encrypt refills at counter n; with
		// it false the refill below runs now and sets ks_pos to 0.
		ctx.ks_pos=WORDS_PER_SEAL_CALL;
		if (!mRefill)
		{
			seal_refill_buffer();
		}
    }
    public void seal_reset()
    {
        // Rewinds to the counter given at keying; with mRefill false this just restarts the cached
        // buffer at byte 0.
        ctx.counter=ctx.subkeynr;
        ctx.ks_pos=WORDS_PER_SEAL_CALL;
    }


    // encrypt num bytes data (destructive in-place operation)
    public void seal_encrypt(byte[] data, int start, int num)
    {
		SealCTX c=ctx;
        int i = 0;

        for (i=0; i<num;i++)
        {
            // Out of stream bytes: either compute the next block or wrap to the start of the
            // cached one.
            if (c.ks_pos >= WORDS_PER_SEAL_CALL)
            {
				if (mRefill)
				{
					seal_refill_buffer();
				}
				else
				{
					c.ks_pos=0;
				}
            }
            // XORs one data byte with the next stream byte; start + num must stay within data.
            data[i+start] = (byte)((data[i+start] & 0xff) ^ (c.ks_buf[c.ks_pos] & 0xff));
			c.ks_pos++;
        }
    }

	/** decrypt num bytes data (destructive in-place operation)
     *  (it's the same process as encryption
     **/
    public void seal_decrypt(byte[] data, int start, int num)
    {
		// XOR with the same stream bytes restores the data, as long as the stream position matches
		// the one used to encrypt.
		seal_encrypt(data,start,num);
    }

    /** resynch cipher to resynch_counter
     */
    public void seal_resynch(int resynch_counter)
    {
        // Takes effect on the next encrypt: with mRefill true it refills at this counter, and with
        // it false the counter is unused and the cached buffer restarts at byte 0.
        ctx.counter = resynch_counter;
        ctx.ks_pos = WORDS_PER_SEAL_CALL;
    }

	/**
	 * Key tables t, s and r, the next counter, the 4096-byte stream buffer with its read position,
	 * and the starting counter kept for seal_reset; seal reads t up to 511, s up to 255 and r up
	 * to 15.
	 */
	private static class SealCTX
	{
		int[] t=new int[520];
		int[] s=new int[265];
		int[] r=new int[20];
		int counter;
		byte[] ks_buf=new byte[4096];
		int ks_pos;
		int subkeynr=0;

		private static String toString(int[] values)
		{
			StringBuffer sb=new StringBuffer();
			for (int i=0;i<values.length;i++)
			{
				sb.append(""+values[i]+" ");
			}
			return sb.toString();
		}

		/**
		 * Lines are separated by "\n\r", and the buffer is shown as hex through
		 * StringHelper.bytes2hex.
		 */
		public String toString()
		{
			StringBuffer sb=new StringBuffer();
			sb.append("subkeynr: "+subkeynr+"\n\r");
			sb.append("counter : "+counter+"\n\r");
			sb.append("ks_pos  : "+ks_pos+"\n\r");
			sb.append("ks_buf  :\n\r"+StringHelper.bytes2hex(ks_buf)+"\n\r");
			sb.append("t       :\n\r"+toString(t)+"\n\r");
			sb.append("s       :\n\r"+toString(s)+"\n\r");
			sb.append("r       :\n\r"+toString(r)+"\n\r");
			return sb.toString();
		}
	}
}
