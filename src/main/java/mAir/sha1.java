/*
 * Computes a SHA-1 digest in pieces: bytes copies input into the 64-byte block buffer, and each
 * time the buffer fills, process_block mixes it into the five state words h. shafinal feeds the
 * padding through bytes, so the last block is processed the same way, then reads h out as 20
 * bytes. The state is never reset, so one instance digests one message.
 */
package mAir;

/**
 * SHA-1 digest (FIPS 180-1) for CLDC, which has no MessageDigest. Feed the data with bytes, then
 * shafinal returns the 20-byte digest.
 */
public class sha1
{
   private int[] h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
   private byte[] block = new byte[64];
   private int block_len = 0;
   private long total_len = 0;

   public void bytes(byte[] b, int offset, int length)
   {
      for (int i = offset; i < offset + length; i++)
      {
         block[block_len++] = b[i];
         total_len++;
         if (block_len == 64)
         {
            process_block();
            block_len = 0;
         }
      }
   }

   // Pads with 0x80, zeros and the bit length, so the data ends on a whole block.
   public byte[] shafinal()
   {
      // Taken before padding, because bytes also counts the pad bytes into total_len.
      long bits = total_len * 8;
      // Leaves room for 0x80 and the 8-byte length. With 10 bytes buffered, 54 pad bytes end the
      // data at 64. With 56 or more buffered a second block is needed, so 60 buffered bytes get 68
      // pad bytes, ending at 128.
      byte[] pad = new byte[(block_len < 56 ? 64 : 128) - block_len];
      pad[0] = (byte) 0x80;
      // The bit length fills the last 8 pad bytes, most significant byte first.
      for (int i = 0; i < 8; i++)
         pad[pad.length - 1 - i] = (byte) (bits >>> (8 * i));
      bytes(pad, 0, pad.length);

      byte[] res = new byte[20];
      for (int i = 0; i < 20; i++)
         res[i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
      return res;
   }

   private void process_block()
   {
      int[] w = new int[80];
      for (int t = 0; t < 16; t++)
         w[t] = ((block[t * 4] & 0xFF) << 24) | ((block[t * 4 + 1] & 0xFF) << 16)
               | ((block[t * 4 + 2] & 0xFF) << 8) | (block[t * 4 + 3] & 0xFF);
      for (int t = 16; t < 80; t++)
      {
         int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
         // Rotates left by one; the unsigned >>> keeps the sign bit from spreading.
         w[t] = (x << 1) | (x >>> 31);
      }

      int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
      for (int t = 0; t < 80; t++)
      {
         int f, k;
         if (t < 20)
         {
            f = (b & c) | (~b & d);
            k = 0x5A827999;
         } else if (t < 40)
         {
            f = b ^ c ^ d;
            k = 0x6ED9EBA1;
         } else if (t < 60)
         {
            f = (b & c) | (b & d) | (c & d);
            k = 0x8F1BBCDC;
         } else
         {
            f = b ^ c ^ d;
            k = 0xCA62C1D6;
         }
         // int additions wrap around, which gives the modulo 2^32 sum that SHA-1 uses.
         int tmp = ((a << 5) | (a >>> 27)) + f + e + k + w[t];
         e = d;
         d = c;
         c = (b << 30) | (b >>> 2);
         b = a;
         a = tmp;
      }
      h[0] += a;
      h[1] += b;
      h[2] += c;
      h[3] += d;
      h[4] += e;
   }
}
