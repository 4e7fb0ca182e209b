/*
 * Base for per-joint IK modes: createIkMode builds a subclass reflectively from one text line,
 * links it to its segment points and records an initial direction character. Subclasses fill axis
 * in setAxis, and calcRotation passes the parent joint's axes and these axes to calcEular and
 * stores the resulting Euler angles on the segment. getIkString writes the same token layout that
 * createIkMode reads.
 */
package core;

import display.Kinematics;

import java.lang.reflect.Constructor;
import java.util.StringTokenizer;

import javax.vecmath.Vector3d;

/**
 * IKの方向別結果を保持するクラス
 */
public abstract class IkMode {
        public static IkMode createIkMode( String format,
                                           SegmentPoint point,
                                           SegmentPointTop tree)
                throws Exception {
                // Tokens are space separated: a leading token skipped here, a fully qualified
                // class name, a direction character, then point names; e.g. "arm
                // core.Ik3PointsXFix y a b" gives 5 tokens, 3 constructor arguments and 2
                // looked-up points.
                StringTokenizer st = new StringTokenizer( format, " ");
                int numOfTokens = st.countTokens();
                int numOfArgs = numOfTokens - 2;
                int numOfSegs = numOfTokens - 3;
                String[] strArray = new String[ numOfTokens];
                Object[] argArray = new Object[ numOfArgs];
                Class[] argTypes = new Class[ numOfArgs];
                int i = 0;
                while (st.hasMoreTokens()) {
                        strArray[i] = st.nextToken().trim();
                        i++;
                }
                argArray[0] = point;
                for (int segIndex = 0; segIndex < numOfSegs; segIndex++) {
                        argArray[segIndex + 1] = tree.findSegmentPoint( strArray[segIndex + 3]);
                }
                // The constructor is looked up as (SegmentJoint, SegmentPoint, ...), so point must
                // be a SegmentJoint at run time and the class needs a public constructor of
                // exactly that shape.
                argTypes[0] = SegmentJoint.class;
                for (int argIndex = 1; argIndex < numOfArgs; argIndex++) {
                        argTypes[ argIndex] = SegmentPoint.class;
                }
                Class ikInst =
                        Class.forName( strArray[1]);
                Constructor ikConst = ikInst.getConstructor( argTypes);
                IkMode retObj = (IkMode)ikConst.newInstance( argArray);
                retObj.setRelation();
                // The direction is checked only after construction and setRelation, so a bad
                // direction throws after the points have been given the segment.
                switch (strArray[2].charAt(0)) {
                     case 'X':
                     case 'Y':
                     case 'Z':
                     case 'x':
                     case 'y':
                     case 'z':
                       retObj.initial_direction = strArray[2].charAt(0);
                       break;
                     default:
                       throw new Exception
                          ("The direction of axis is not found.");
                }
                return retObj;
        }

        private void setRelation() {
                // Each non-null point receives this joint through registNotifiedJoints; null
                // entries are skipped.
                for (int i = 0; i < p.length; i++) {
                        if (p[i] != null) {
                                p[i].registNotifiedJoints( segment);
                        }
                }
        }
        private void rotateAxisNum( int number) {
          // Cyclic shift of the axis order: remainder 1 turns (a0, a1, a2) into (a2, a0, a1),
          // remainder 2 into (a1, a2, a0), and 0 or a negative remainder leaves it unchanged.
          Vector3d tmp = axis[1];
          switch (number % 3) {
             case 1:
             axis[1] = axis[0];
             axis[0] = axis[2];
             axis[2] = tmp;
             break;
             case 2:
             axis[1] = axis[2];
             axis[2] = axis[0];
             axis[0] = tmp;
             break;
             default:
             break;
          }
        }
        protected void rotateAxis() {
          // Reorders and negates the axes in place, e.g. 'x' turns (a0, a1, a2) into (-a1, -a2,
          // a0), 'y' into (a0, -a1, -a2), and 'Y' leaves them as they are; negate changes the
          // vector objects themselves, so any array sharing them sees it too.
          switch (initial_direction) {
             case 'X':
             rotateAxisNum(2);
             break;
             case 'Z':
             Vector3d tmp = axis[1];
             axis[1] = axis[2];
             axis[2] = tmp;
             axis[0].negate();
             break;
             case 'x':
             rotateAxisNum(2);
             axis[0].negate();
             axis[1].negate();
             break;
             case 'y':
             axis[1].negate();
             axis[2].negate();
             break;
             case 'z':
             rotateAxisNum(1);
             axis[2].negate();
             axis[0].negate();
             break;
             default:
             break;
          }
        }        
        /**
         * Set by createIkMode to one of X, Y, Z, x, y or z; an instance built directly holds the
         * char zero.
         */
        protected char initial_direction;

        /**
         * セグメントを指定してインスタンスを生成
         */
        public IkMode( SegmentJoint segment) {
                this.segment = segment;
        }
        protected void delete() {
                // After this, getIkString and calcRotation cannot be used on this instance, since
                // they read the nulled references.
                segment = null;
                axis = null;
                p = null;
        }

        Vector3d relAngle = new Vector3d();

        /**
         * Indexed by X_AXIS, Y_AXIS and Z_AXIS; entries stay null until setAxis fills them.
         */
        protected Vector3d[] axis = new Vector3d[3];
        protected Vector3d[] init_axis = new Vector3d[3];

        static final int X_AXIS = 0;
        static final int Y_AXIS = 1;
        static final int Z_AXIS = 2;

        SegmentPoint[] p = null;
        protected SegmentJoint segment;


        protected String getIkString() {
                StringBuffer buf = new StringBuffer();
                buf.append( segment.getName());
                buf.append( " ");
                buf.append( getClass().getName());
                buf.append( " ");
                buf.append( initial_direction);
                for (int i = 0; i < p.length; i++) {
                        buf.append( " ");
                        buf.append( p[i].getName());
                }
                buf.append( "\n");
                return buf.toString();
        }

        /**
         * セグメントのIKにおける軸の方向を設定する抽象メソッド
         */
        public abstract void setAxis( double time);

        /**
         * セグメントのIKによる回転量を計算する。
         * 親が設定されているときはすべての移動を計算した後に呼び出されること
         * t 計算対象とする時間軸上の位置
         */
        public void calcRotation( double t) {
                SegmentJoint parent = segment.getParentJoint();
                Vector3d[] vec3 = null;

                // The parent's frame is used only when its IkMode returns a non-null axis array;
                // otherwise the world basis below applies.
                if (parent != null) {
                    IkMode pIk = parent.getIk();
                    vec3 = pIk.getAxis();
                }

                // 親の軸が得られない場合は直積空間に対する軸とする
                if (vec3 == null) {
                        vec3 = new Vector3d[3];
                        vec3[0] = new Vector3d( 1, 0, 0);
                        vec3[1] = new Vector3d( 0, 1, 0);
                        vec3[2] = new Vector3d( 0, 0, 1);
                }
                Vector3d eulerRad = calcEular( vec3);
                segment.putEulerRad( t, eulerRad);
        }

        /**
         * Default conversion from parent axes to this mode's axes; subclasses such as
         * Ik3PointsXFix override it.
         */
        protected Vector3d calcEular( Vector3d[] vec3) {
                return Kinematics.calcZXY_tmp( vec3, axis);
        }

        protected Vector3d[] getAxis() {
                return axis;
        }
}
