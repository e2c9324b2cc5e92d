/*
 * Keeps a reusable pool of server-side item display entities that draw custom item models as the
 * frames of an effect, plus ray and segment geometry helpers. Each frame calls begin to rewind the
 * cursor, then any number of model, line, beam or ring calls, which all go through place to claim
 * the next pool slot; a new display is spawned only when the cursor has reached the end of the
 * list. end then collapses the displays left unused this frame instead of removing them. parts and
 * models stay index-aligned, and the two-argument clear discards every display.
 */
package com.quavano.undertalepowers;

import com.quavano.undertalepowers.mixin.DisplayAnimationAccess;
import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** One reusable pool of item displays for arbitrary model sequences. All calls must come in a fixed order. */
final class AdventureEffects {
	static final String TAG="undertale_adventure_visual";
	final ServerLevel level;
	final List<Display.ItemDisplay> parts=new ArrayList<>();
	/**
	 * models holds the model name last applied to the display at the same index, starting as "" so
	 * the first placement always sets the item; cursor is the next slot to reuse this frame.
	 */
	final List<String> models=new ArrayList<>(); int cursor;
	AdventureEffects(ServerLevel level){this.level=level;}
	void begin(){cursor=0;}
	/**
	 * Slots from the cursor onward were not placed this frame; scaling them to 0.001 hides them
	 * while keeping them alive for reuse next frame.
	 */
	void end(){for(int i=cursor;i<parts.size();i++)DisplayMotion.animate((DisplayAnimationAccess)parts.get(i),new Transformation(null,null,new Vector3f(0.001f),null));}
	void clear(){parts.forEach(Entity::discard);parts.clear();models.clear();cursor=0;}
	void model(String name,Vec3 at,float scale){model(name,at,scale,scale,scale,0,0,0);}
	void model(String name,Vec3 at,float sx,float sy,float sz,float yaw,float pitch,float roll){place(name,at,sx,sy,sz,new Quaternionf().rotationYXZ(yaw,pitch,roll));}
	void place(String name,Vec3 at,float sx,float sy,float sz,Quaternionf q){
		// The pool is capped at 192 displays, and placements past the cap or at an unloaded point
		// are dropped without advancing the cursor.
		if(cursor>=192||!AttackGeometry.loaded(level,new AABB(at,at).inflate(.02)))return;
		Display.ItemDisplay d;
		// If the level refuses the new entity, nothing is added to either list and the cursor
		// stays put, so parts and models remain aligned.
		if(cursor==parts.size()){d=new Display.ItemDisplay(EntityTypes.ITEM_DISPLAY,level);d.addTag(TAG);d.addTag("undertale_timed_visual");d.setNoGravity(true);d.setPos(at);DisplayAnimationAccess access=(DisplayAnimationAccess)d;access.undertalePowers$interpolation(1);access.undertalePowers$brightness(Brightness.FULL_BRIGHT);access.undertalePowers$viewRange(2);if(!level.addFreshEntity(d))return;parts.add(d);models.add("");}else d=parts.get(cursor);
		// The item stack is rebuilt only when the model name changes, which avoids resending the
		// slot every frame.
		if(!models.get(cursor).equals(name)){ItemStack item=new ItemStack(Items.KNOWLEDGE_BOOK);item.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("undertale_powers",name));d.getSlot(0).set(item);models.set(cursor,name);}
		// Entity yaw and pitch are zeroed so only the transformation's quaternion orients the
		// model, and each scale axis is held at or above 0.001.
		d.setPos(at);d.setYRot(0);d.setXRot(0);DisplayMotion.animate((DisplayAnimationAccess)d,new Transformation(null,q,new Vector3f(Math.max(.001f,sx),Math.max(.001f,sy),Math.max(.001f,sz)),null));cursor++;
	}
	/**
	 * Stretches the model's Y axis along a to b: Y scale is the length and the rotation maps +Y
	 * onto the direction; for a=(0,0,0) and b=(0,0,2), len is 2 and +Y is turned onto +Z. Segments
	 * under 0.005 are skipped.
	 */
	void line(String model,Vec3 a,Vec3 b,float width){Vec3 d=b.subtract(a);float len=(float)d.length();if(len<.005)return;d=d.normalize();place(model,a,width,len,width,new Quaternionf().rotationTo(new Vector3f(0,1,0),new Vector3f((float)d.x,(float)d.y,(float)d.z)));}
	/**
	 * Same as line but stretches the Z axis, so the rotation maps +Z onto the direction.
	 */
	void beam(String model,Vec3 a,Vec3 b,float width){Vec3 d=b.subtract(a);float len=(float)d.length();if(len<.005)return;d=d.normalize();place(model,a,width,width,len,new Quaternionf().rotationTo(new Vector3f(0,0,1),new Vector3f((float)d.x,(float)d.y,(float)d.z)));}
	/**
	 * Places count models at equal angles from yaw, each rotated by the negated angle; count 4
	 * gives yaw, yaw+π/2, yaw+π and yaw+3π/2, and count 0 places nothing.
	 */
	void ring(String model,Vec3 center,double radius,int count,float size,float yaw){for(int i=0;i<count;i++){double a=yaw+Math.PI*2*i/count;model(model,center.add(Math.cos(a)*radius,0,Math.sin(a)*radius),size,size,size,(float)-a,0,0);}}
	void dust(Vec3 at,int color,int count){level.sendParticles(new DustParticleOptions(color,.7f),at.x,at.y,at.z,count,.15,.1,.15,0);}
	/**
	 * True only when the box between the points is loaded and a block-collider ray, ignoring
	 * fluids, misses.
	 */
	boolean clear(Vec3 a,Vec3 b){return AttackGeometry.loaded(level,new AABB(a,b))&&level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,CollisionContext.empty())).getType()==HitResult.Type.MISS;}
	/**
	 * Returns the hit point, b when the ray misses, or a when the area is unloaded.
	 */
	Vec3 clip(Vec3 a,Vec3 b){if(!AttackGeometry.loaded(level,new AABB(a,b)))return a;BlockHitResult h=level.clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,CollisionContext.empty()));return h.getType()==HitResult.Type.MISS?b:h.getLocation();}
	/**
	 * Projects the point onto the segment and clamps t to [0,1]; for point (1,1,0), a (0,0,0) and
	 * b (2,0,0), t is 0.5, giving (1,0,0) and distance 1. A segment with squared length under 1e-6
	 * uses a.
	 */
	static double distanceSegment(Vec3 point,Vec3 a,Vec3 b){Vec3 d=b.subtract(a);double t=d.lengthSqr()<1.0e-6?0:Math.clamp(point.subtract(a).dot(d)/d.lengthSqr(),0,1);return point.distanceTo(a.add(d.scale(t)));}
}
